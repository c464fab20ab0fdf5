/*
 * Finds an existing device record in a per-platform collection by trying its identifiers one at a
 * time in a fixed priority order. An identifier is queried only when it is non-blank, and for some
 * identifiers only when it is not the all-zero literal. The first match wins, and later
 * identifiers are not queried. deviceId is the last resort, and its result is returned as is, so
 * the caller gets null when nothing matches. Every query passes the project id and the collection
 * name to DynamicMongoTemplate, and each attempt is a separate findOne call.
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
     * The Android order is imei, oaid, androidid, deviceId. Example: imei is blank, oaid equals
     * the all-zero literal and androidid is "a1b2". The first two are skipped and one query runs
     * on androidid; deviceId is tried only if that query finds nothing.
     */
    public UniqueDeviceEntity getAndroidUniqueDevice(String projectId, String imei,
                                              String oaid, String androidid, String deviceId) throws Exception {
        if (StringUtils.isNotBlank(imei)) {
            Query imeiQuery = new Query(Criteria.where("imei").is(imei));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, imeiQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }


        // The all-zero literal is skipped just like a blank value, so no record is ever matched on
        // it.
        if (StringUtils.isNotBlank(oaid) && !"00000000-0000-0000-0000-000000000000".equals(oaid)) {
            Query oaidQuery = new Query(Criteria.where("oaid").is(oaid));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, oaidQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }

        // The sixteen-zero literal is rejected the same way.
        if (StringUtils.isNotBlank(androidid) && !"0000000000000000".equals(androidid)) {
            Query androididQuery = new Query(Criteria.where("androidid").is(androidid));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, androididQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }


        // Last fallback: its findOne result is returned without further checks, even when that
        // result is null.
        if (StringUtils.isNotBlank(deviceId)) {
            Query deviceIdQuery = new Query(Criteria.where("deviceId").is(deviceId));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, deviceIdQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.ANDROID_UNIQUE_DEVICE.getName());
            return uniqueDeviceEntity;
        }

        // Reached only when deviceId is blank and no earlier identifier matched.
        return null;
    }


    /**
     * The iOS order is idfa, caid1, caid2, deviceId. idfv is stored by the save and update
     * accessors but is never a lookup key here.
     */
    public UniqueDeviceEntity getIOSUniqueDevice(String projectId, String idfa,
                                                     String caid1, String caid2, String deviceId) throws Exception {
        if (StringUtils.isNotBlank(idfa) && !"00000000-0000-0000-0000-000000000000".equals(idfa)) {
            Query idfaQuery = new Query(Criteria.where("idfa").is(idfa));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, idfaQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }

        if (StringUtils.isNotBlank(caid1)) {
            Query caid1Query = new Query(Criteria.where("caid1").is(caid1));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, caid1Query,
                    UniqueDeviceEntity.class, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }

        if (StringUtils.isNotBlank(caid2)) {
            Query caid2Query = new Query(Criteria.where("caid2").is(caid2));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, caid2Query,
                    UniqueDeviceEntity.class, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }


        if (StringUtils.isNotBlank(deviceId)) {
            Query deviceIdQuery = new Query(Criteria.where("deviceId").is(deviceId));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, deviceIdQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.IOS_UNIQUE_DEVICE.getName());
            return uniqueDeviceEntity;
        }

        return null;
    }


    public UniqueDeviceEntity getHarmonyUniqueDevice(String projectId, String oaid,
                                                     String deviceId) throws Exception {

        // Only blankness is checked here, so unlike the Android lookup, an all-zero oaid is still
        // queried.
        if (StringUtils.isNotBlank(oaid)) {
            Query oaidQuery = new Query(Criteria.where("oaid").is(oaid));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, oaidQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.HARMONY_UNIQUE_DEVICE.getName());
            if (null != uniqueDeviceEntity) {
                return uniqueDeviceEntity;
            }
        }

        if (StringUtils.isNotBlank(deviceId)) {
            Query deviceIdQuery = new Query(Criteria.where("deviceId").is(deviceId));
            UniqueDeviceEntity uniqueDeviceEntity = dynamicMongoTemplate.findOne(projectId, deviceIdQuery,
                    UniqueDeviceEntity.class, MongoTableEnum.HARMONY_UNIQUE_DEVICE.getName());
            return uniqueDeviceEntity;
        }

        return null;
    }


}
