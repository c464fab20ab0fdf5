/*
 * Creates a new device record for a platform and stores it in that platform's collection through
 * DynamicMongoTemplate. Each method first decides which identifiers are usable: non-blank, and for
 * some, not the all-zero literal. It copies only those onto a fresh entity, saves it, and returns
 * that same entity. Identifiers that fail the check stay unset rather than holding blanks. The
 * Android and iOS checks match the ones their lookups in UniqueDeviceGetAccessor use.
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

    public UniqueDeviceEntity saveAndroidUniqueDevice(String projectId, String imei, String oaid,
                                             String androidid, String deviceId, String dci) throws Exception {
        // Validity is worked out before the entity is built. dci is stored, but
        // UniqueDeviceGetAccessor never uses it as a lookup key.
        boolean validImei = StringUtils.isNotBlank(imei);
        boolean validOaid = (StringUtils.isNotBlank(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid));
        boolean validAndroidid = (StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid));
        boolean validDci = StringUtils.isNotBlank(dci);

        UniqueDeviceEntity uniqueDeviceEntity = new UniqueDeviceEntity();
        // deviceId is set with no check, so a null or blank deviceId is stored as given.
        uniqueDeviceEntity.setDeviceId(deviceId);
        if (validImei) uniqueDeviceEntity.setImei(imei);
        if (validOaid) uniqueDeviceEntity.setOaid(oaid);
        if (validAndroidid) uniqueDeviceEntity.setAndroidid(androidid);
        if (validDci) uniqueDeviceEntity.setDci(dci);
        // Nothing here checks for an existing record first; matching is left to the caller.
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }


    public UniqueDeviceEntity saveIOSUniqueDevice(String projectId, String idfa, String caid1, String caid2,
                                             String deviceId, String idfv) throws Exception {
        boolean validIdfa = (StringUtils.isNotBlank(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa));
        boolean validCaid1 = StringUtils.isNotBlank(caid1);
        boolean validCaid2 = StringUtils.isNotBlank(caid2);
        // idfv gets the same all-zero check as idfa.
        boolean validIdfv = (StringUtils.isNotBlank(idfv) && !"00000000-0000-0000-0000-000000000000".equals(idfv));

        UniqueDeviceEntity uniqueDeviceEntity = new UniqueDeviceEntity();
        uniqueDeviceEntity.setDeviceId(deviceId);
        if (validIdfa) uniqueDeviceEntity.setIdfa(idfa);
        if (validCaid1) uniqueDeviceEntity.setCaid1(caid1);
        if (validCaid2) uniqueDeviceEntity.setCaid2(caid2);
        if (validIdfv) uniqueDeviceEntity.setIdfv(idfv);
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }


    public UniqueDeviceEntity saveHarmonyUniqueDevice(String projectId, String oaid, String deviceId) throws Exception {
        // Unlike getHarmonyUniqueDevice, this save rejects the all-zero oaid, so a Harmony record
        // never stores it.
        boolean validOaid = (StringUtils.isNotBlank(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid));

        UniqueDeviceEntity uniqueDeviceEntity = new UniqueDeviceEntity();
        uniqueDeviceEntity.setDeviceId(deviceId);
        if (validOaid) uniqueDeviceEntity.setOaid(oaid);
        dynamicMongoTemplate.save(projectId, uniqueDeviceEntity, MongoTableEnum.HARMONY_UNIQUE_DEVICE.getName());

        return uniqueDeviceEntity;
    }
}
