/*
 * Creates and stores a new Android unique-device record for a project from the identifiers
 * supplied. imei, gaid and androidid pass the same blank and all-zero checks that the lookup
 * applies before querying, and dci only needs to be non-blank.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UniqueDeviceSaveAccessor {
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    public UniqueDeviceEntity saveAndroidUniqueDevice(
            String projectId,
            String imei,
            String gaid,
            String androidid,
            String deviceId, String dci) throws Exception {

        boolean validImei = StringUtils.isNotBlank(imei);
        boolean validGaid = StringUtils.isNotBlank(gaid) && !"00000000-0000-0000-0000-000000000000".equals(gaid);
        boolean validAndroidid = StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid);
        boolean validDci = StringUtils.isNotBlank(dci);

        UniqueDeviceEntity uniqueDeviceEntity = new UniqueDeviceEntity();
        // deviceId is stored unconditionally, even when blank or null; the other fields stay unset
        // when their flags are false.
        uniqueDeviceEntity.setDeviceId(deviceId);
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

        // The record is saved to the project's Android unique-device collection, and the entity
        // passed to save is returned.
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }
}
