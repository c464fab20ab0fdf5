/*
 * Merges newly supplied identifiers into an existing Android unique-device record and saves it
 * back to the project's collection.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UniqueDeviceUpdateAccessor {
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    /**
     * Mutates the passed uniqueDeviceEntity in place and returns it. deviceId is not a parameter,
     * so it is never changed here.
     */
    public UniqueDeviceEntity updateAndroidUniqueDevice(
            UniqueDeviceEntity uniqueDeviceEntity,
            String projectId,
            String imei,
            String gaid,
            String androidid,
            String dci) throws Exception {

        boolean validImei = StringUtils.isNotBlank(imei);
        boolean validGaid = StringUtils.isNotBlank(gaid) && !"00000000-0000-0000-0000-000000000000".equals(gaid);
        boolean validAndroidid = StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid);
        boolean validDci = StringUtils.isNotBlank(dci);

        // Blank values and an all-zero gaid or androidid leave the stored field as it was instead
        // of clearing it; for example, a blank imei keeps the old imei.
        if (validImei) {
            uniqueDeviceEntity.setImei(imei);
        }
        if (validGaid) {
            uniqueDeviceEntity.setGaid(gaid);
        }
        if (validAndroidid) {
            uniqueDeviceEntity.setAndroidid(androidid);
        }
        if (validDci) {
            uniqueDeviceEntity.setDci(dci);
        }


        // Save runs even if no field changed, writing the record back unchanged.
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;

    }
}
