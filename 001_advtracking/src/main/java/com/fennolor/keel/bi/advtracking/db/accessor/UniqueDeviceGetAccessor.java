/*
 * Finds an existing Android unique-device record for a project by trying identifiers in a fixed
 * priority: imei, then gaid, then androidid, then deviceId. Each usable identifier triggers one
 * findOne on the Android unique-device collection through DynamicMongoTemplate, which receives
 * projectId with every query. The first match ends the search.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class UniqueDeviceGetAccessor {
    @Autowired
    DynamicMongoTemplate dynamicMongoTemplate;

    /**
     * Returns null when every identifier is blank or excluded, or when no query matches. For
     * example, a blank imei and a gaid that matches returns that record without querying androidid
     * or deviceId.
     */
    public UniqueDeviceEntity getAndroidUniqueDevice(
            String projectId,
            String imei,
            String gaid,
            String androidid,
            String deviceId) throws Exception {

        UniqueDeviceEntity uniqueDeviceEntity = null;

        if (StringUtils.isNotBlank(imei)) {
            Query imeiQuery = new Query(Criteria.where("imei").is(imei));
            uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, imeiQuery, UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (uniqueDeviceEntity != null) {
                return uniqueDeviceEntity;
            }
        }

        // The all-zero gaid, and below it the all-zero androidid, are never queried, in the same
        // way that blank values are not.
        if (StringUtils.isNotBlank(gaid) && !"00000000-0000-0000-0000-000000000000".equals(gaid)) {
            Query gaidQuery = new Query(Criteria.where("gaid").is(gaid));
            uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, gaidQuery, UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (uniqueDeviceEntity != null) {
                return uniqueDeviceEntity;
            }
        }

        if (StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid)) {
            Query androididQuery = new Query(Criteria.where("androidid").is(androidid));
            uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, androididQuery, UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (uniqueDeviceEntity != null) {
                return uniqueDeviceEntity;
            }
        }

        if (StringUtils.isNotBlank(deviceId)) {
            Query deviceIdQuery = new Query(Criteria.where("deviceId").is(deviceId));
            uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, deviceIdQuery, UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (uniqueDeviceEntity != null) {
                return uniqueDeviceEntity;
            }
        }

        // Reached only when nothing matched, so the value returned here is always null.
        return uniqueDeviceEntity;
    }


}
