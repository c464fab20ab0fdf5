/*
 * Merges newly seen identifiers into a device record the caller has already loaded, then saves it
 * back to the platform's collection. A field is overwritten only when the new value passes the
 * same checks the save accessor uses, so blanks and zero literals never erase a stored identifier.
 * deviceId is never changed here. The passed entity is changed in place and returned, so the
 * caller's reference already holds the new values.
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
     * Setters are called directly on uniqueDeviceEntity whenever a value is valid, and the entity
     * is then passed to save. Example: the stored imei is "111", the imei argument is blank and
     * the oaid argument is "x". The imei stays "111" and the oaid becomes "x".
     */
    public UniqueDeviceEntity updateAndroidUniqueDevice(UniqueDeviceEntity uniqueDeviceEntity, String projectId,
                                                          String imei, String oaid,
                                                          String androidid, String dci) throws Exception {
        boolean validImei = StringUtils.isNotBlank(imei);
        boolean validOaid = (StringUtils.isNotBlank(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid));
        boolean validAndroidid = (StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid));
        boolean validDci = StringUtils.isNotBlank(dci);

        if (validImei) uniqueDeviceEntity.setImei(imei);
        if (validOaid) uniqueDeviceEntity.setOaid(oaid);
        if (validAndroidid) uniqueDeviceEntity.setAndroidid(androidid);
        if (validDci) uniqueDeviceEntity.setDci(dci);
        // The save runs even when no field changed, so every call costs a write.
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }


    /**
     * Follows the same rules as the Android update, applied to idfa, caid1, caid2 and idfv in the
     * iOS collection.
     */
    public UniqueDeviceEntity updateIOSUniqueDevice(UniqueDeviceEntity uniqueDeviceEntity, String projectId, String idfa,
                                                      String caid1, String caid2, String idfv) throws Exception {
        boolean validIdfa = (StringUtils.isNotBlank(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa));
        boolean validCaid1 = StringUtils.isNotBlank(caid1);
        boolean validCaid2 = StringUtils.isNotBlank(caid2);
        boolean validIdfv = (StringUtils.isNotBlank(idfv) && !"00000000-0000-0000-0000-000000000000".equals(idfv));

        if (validIdfa) uniqueDeviceEntity.setIdfa(idfa);
        if (validCaid1) uniqueDeviceEntity.setCaid1(caid1);
        if (validCaid2) uniqueDeviceEntity.setCaid2(caid2);
        if (validIdfv) uniqueDeviceEntity.setIdfv(idfv);
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }

    public UniqueDeviceEntity updateHarmonyUniqueDevice(UniqueDeviceEntity uniqueDeviceEntity, String projectId, String oaid) throws Exception {
        // The all-zero oaid is rejected here too, so it never replaces a stored oaid.
        boolean validOaid = (StringUtils.isNotBlank(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid));

        if (validOaid) uniqueDeviceEntity.setOaid(oaid);
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.HARMONY_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }

}
