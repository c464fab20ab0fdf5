/*
 * Resolves and records a per-project unique device ID for iOS, Android and Harmony clients. Both
 * public methods follow one path: check the app key against the project and platform, check that
 * the requested platform matches the platform registered for that app key, take a distributed
 * lock, then look up a stored device entity by the platform's identifiers and create one when none
 * is found. The update path also refreshes a found entity with the caller's advertising
 * identifiers, while the get path looks up with those identifier slots left empty. On success each
 * call writes a BI log record tagged GET or UPDATE and returns the entity's device ID, and the
 * lock is released in a finally block once acquired.
 */
package com.fennolor.keel.bi.advtracking.web.biz;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.UniqueDeviceGetAccessor;
import com.fennolor.keel.bi.advtracking.db.accessor.UniqueDeviceSaveAccessor;
import com.fennolor.keel.bi.advtracking.db.accessor.UniqueDeviceUpdateAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.UniqueDeviceEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.UniqueDeviceDTO;
import com.fennolor.keel.bi.advtracking.web.dto.UniqueDeviceResultDTO;
import com.fennolor.keel.bi.advtracking.web.param.UniqueDeviceGetParam;
import com.fennolor.keel.bi.advtracking.web.param.UniqueDeviceUpdateParam;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description : 唯一设备ID业务逻辑
 */
@Service
public class UniqueDeviceBiz {

    private static final Logger log = LoggerFactory.getLogger(UniqueDeviceBiz.class);

    /**
     * Provides the distributed lock taken around each lookup-or-create, so a second concurrent
     * request with the same key does not run the lookup at the same time.
     */
    @Autowired
    CacheManager cacheManager;

    @Autowired
    UniqueDeviceGetAccessor uniqueDeviceGetAccessor;

    @Autowired
    UniqueDeviceSaveAccessor uniqueDeviceSaveAccessor;

    @Autowired
    UniqueDeviceUpdateAccessor uniqueDeviceUpdateAccessor;

    /**
     * Used for both pre-lock checks: app validity for the project and platform, and the platform
     * registered for the app key.
     */
    @Autowired
    AttributionManager attributionManager;

    /**
     * Receives one record per successful call, after the entity is found or created.
     */
    @Autowired
    BiLogManager biLogManager;

    /**
     * Returns the stored unique device ID for the caller's device, creating the record if needed;
     * never updates an existing entity.
     */
    public HttpResponse<?> getUniqueDevice(UniqueDeviceGetParam uniqueDeviceGetParam) throws Exception {
        String appKey = uniqueDeviceGetParam.getAppKey();
        if (!attributionManager.isValidApp(uniqueDeviceGetParam.getProjectId(), appKey, uniqueDeviceGetParam.getPlatform())) {
            log.error("[getUniqueDevice] invalid app key,appKey={},uniqueDeviceGetParam={}", appKey, uniqueDeviceGetParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }

        Integer platformId = attributionManager.getPlatformByAppKey(appKey);
        PlatformEnum platformEnum = PlatformEnum.fromValue(Integer.valueOf(uniqueDeviceGetParam.getPlatform()));
        // A null from fromValue or a code that differs from the app key's registered platform
        // rejects the request; for example, an app key registered to Android with a request saying
        // iOS gives PARAM_PLATFORM_INVALID_ERROR before any lock is taken.
        if (platformEnum == null || !platformEnum.getCode().equals(platformId)) {
            log.error("[getUniqueDevice] invalid platform,platform={},appKeyPlatformId={},uniqueDeviceGetParam={}", uniqueDeviceGetParam.getPlatform(), platformId, uniqueDeviceGetParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }

        // Created before locking so the lock-failure return can carry it with no device ID set.
        UniqueDeviceResultDTO uniqueDeviceResultDTO = new UniqueDeviceResultDTO();

        // The key combines the prefix, project ID, app key and device ID; Android requests with a
        // blank device ID therefore share one key across devices.
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.UNIQUE_DEVICE_LOCK, uniqueDeviceGetParam.getProjectId(), appKey, uniqueDeviceGetParam.getDeviceId());
        // A fresh random value per call; the same value is passed to the release call in the
        // finally block.
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        // Failing to get the lock returns success with an empty result, not an error, and nothing
        // is released because this call holds no lock.
        if (!lockSuccess) {
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        }
        // The try starts right after acquisition so every later return, including the device-info
        // errors below, releases the lock.
        try {
            UniqueDeviceEntity uniqueDevice;
            // 根据不同平台获取设备唯一标识
            switch (platformEnum) {
                case IOS:
                    // The device ID is checked only after the lock is taken, so a blank iOS device
                    // ID still acquires and then releases a lock.
                    if (StringUtils.isBlank(uniqueDeviceGetParam.getDeviceId())) {
                        log.error("[getUniqueDevice] ios device info is empty,uniqueDeviceGetParam={}", uniqueDeviceGetParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    // The three empty strings fill the slots the update path uses for idfa, caid1
                    // and caid2, so only project and device ID drive this lookup.
                    uniqueDevice = uniqueDeviceGetAccessor.getIOSUniqueDevice(uniqueDeviceGetParam.getProjectId(), "", "", "", uniqueDeviceGetParam.getDeviceId());
                    if (uniqueDevice == null) {
                        // idfv is stored only when creating; it plays no part in the lookup.
                        uniqueDevice = uniqueDeviceSaveAccessor.saveIOSUniqueDevice(uniqueDeviceGetParam.getProjectId(), "", "", "", uniqueDeviceGetParam.getDeviceId(), uniqueDeviceGetParam.getIdfv());
                    }
                    break;
                case ANDROID:
                    // Any one non-blank value among imei, androidid and device ID is enough; for
                    // example, a request with only androidid set passes, while oaid is not
                    // considered here.
                    if (StringUtils.isBlank(uniqueDeviceGetParam.getImei()) && StringUtils.isBlank(uniqueDeviceGetParam.getAndroidid()) && StringUtils.isBlank(uniqueDeviceGetParam.getDeviceId())) {
                        log.error("[getUniqueDevice] android device info is empty,appKey={},uniqueDeviceGetParam={}", appKey, uniqueDeviceGetParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    uniqueDevice = uniqueDeviceGetAccessor.getAndroidUniqueDevice(uniqueDeviceGetParam.getProjectId(), uniqueDeviceGetParam.getImei(), "", uniqueDeviceGetParam.getAndroidid(), uniqueDeviceGetParam.getDeviceId());
                    if (uniqueDevice == null) {
                        // dci is stored only on creation; an existing entity is returned
                        // unchanged.
                        uniqueDevice = uniqueDeviceSaveAccessor.saveAndroidUniqueDevice(uniqueDeviceGetParam.getProjectId(), uniqueDeviceGetParam.getImei(), "", uniqueDeviceGetParam.getAndroidid(), uniqueDeviceGetParam.getDeviceId(), uniqueDeviceGetParam.getDci());
                    }
                    break;
                case HARMONY:
                    if (StringUtils.isBlank(uniqueDeviceGetParam.getDeviceId())) {
                        log.error("[getUniqueDevice] harmony device info is empty,appKey={},uniqueDeviceGetParam={}", appKey, uniqueDeviceGetParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    // The empty string fills the oaid slot, so Harmony lookup uses project and
                    // device ID only.
                    uniqueDevice = uniqueDeviceGetAccessor.getHarmonyUniqueDevice(uniqueDeviceGetParam.getProjectId(), "", uniqueDeviceGetParam.getDeviceId());
                    if (uniqueDevice == null) {
                        uniqueDevice = uniqueDeviceSaveAccessor.saveHarmonyUniqueDevice(uniqueDeviceGetParam.getProjectId(), "", uniqueDeviceGetParam.getDeviceId());
                    }
                    break;
                // Reached for a PlatformEnum value that passed the platform check but has no
                // branch here.
                default:
                    log.error("[getUniqueDevice] invalid platform,platform={},uniqueDeviceGetParam={}", uniqueDeviceGetParam.getPlatform(), uniqueDeviceGetParam);
                    return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
            }

            // Catches a null returned by the save accessors when creation does not produce an
            // entity.
            if (uniqueDevice == null) {
                log.error("[getUniqueDevice] get unique device failed,uniqueDeviceGetParam={}", uniqueDeviceGetParam);
                return HttpResponse.error(StatusCodeEnum.UNIQUE_DEVICE_GET_FAILED_ERROR);
            }

            // log
            UniqueDeviceDTO uniqueDeviceDTO = new UniqueDeviceDTO();
            // Copy first, then set the operation and unique ID, so these two values override
            // anything the copy placed in them.
            BeanCopierUtil.copyProperties(uniqueDeviceGetParam, uniqueDeviceDTO);
            uniqueDeviceDTO.setOperationId("GET");
            uniqueDeviceDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
            // An exception from the log write propagates without a response, after the finally
            // block releases the lock.
            biLogManager.writeUniqueDevice(uniqueDeviceDTO);

            uniqueDeviceResultDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        } finally {
            // Runs on every exit from the try, including exceptions from the accessors.
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
    }

    /**
     * Same validation and locking as the get path, but passes the caller's advertising identifiers
     * into lookup and writes them onto an existing entity.
     */
    public HttpResponse<?> updateUniqueDevice(UniqueDeviceUpdateParam uniqueDeviceUpdateParam) throws Exception {
        String appKey = uniqueDeviceUpdateParam.getAppKey();
        if (!attributionManager.isValidApp(uniqueDeviceUpdateParam.getProjectId(), appKey, uniqueDeviceUpdateParam.getPlatform())) {
            log.error("[updateUniqueDevice] invalid app key,appKey={},uniqueDeviceUpdateParam={}", appKey, uniqueDeviceUpdateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }

        Integer platformId = attributionManager.getPlatformByAppKey(appKey);
        PlatformEnum platformEnum = PlatformEnum.fromValue(Integer.valueOf(uniqueDeviceUpdateParam.getPlatform()));
        // Same rule as the get path: the platform code must equal the one registered for the app
        // key.
        if (platformEnum == null || !platformEnum.getCode().equals(platformId)) {
            log.error("[updateUniqueDevice] invalid platform,platform={},appKeyPlatformId={},uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam.getPlatform(), platformId, uniqueDeviceUpdateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }

        UniqueDeviceResultDTO uniqueDeviceResultDTO = new UniqueDeviceResultDTO();

        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
                CacheKey.RedisKeyPrefix.UNIQUE_DEVICE_LOCK, uniqueDeviceUpdateParam.getProjectId(), appKey, uniqueDeviceUpdateParam.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        // As in the get path, losing the lock yields a success response with no device ID.
        if (!lockSuccess) {
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        }
        try {
            UniqueDeviceEntity uniqueDevice;
            // 根据不同平台更新设备唯一标识关联字段
            switch (platformEnum) {
                case IOS:
                    if (StringUtils.isBlank(uniqueDeviceUpdateParam.getDeviceId())) {
                        log.error("[updateUniqueDevice] ios device info is empty,uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    // Unlike the get path, idfa, caid1 and caid2 take part in the lookup alongside
                    // the device ID.
                    uniqueDevice = uniqueDeviceGetAccessor.getIOSUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getIdfa(), uniqueDeviceUpdateParam.getCaid1(), uniqueDeviceUpdateParam.getCaid2(), uniqueDeviceUpdateParam.getDeviceId());
                    if (uniqueDevice == null) {
                        uniqueDevice = uniqueDeviceSaveAccessor.saveIOSUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getIdfa(), uniqueDeviceUpdateParam.getCaid1(), uniqueDeviceUpdateParam.getCaid2(), uniqueDeviceUpdateParam.getDeviceId(), uniqueDeviceUpdateParam.getIdfv());
                    } else {
                        // The existing entity is handed to the update accessor with the new
                        // identifiers and idfv; its result replaces uniqueDevice, so a null here
                        // leads to UNIQUE_DEVICE_UPDATE_FAILED_ERROR below.
                        uniqueDevice = uniqueDeviceUpdateAccessor.updateIOSUniqueDevice(uniqueDevice, uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getIdfa(), uniqueDeviceUpdateParam.getCaid1(), uniqueDeviceUpdateParam.getCaid2(), uniqueDeviceUpdateParam.getIdfv());
                    }
                    break;
                case ANDROID:
                    // oaid is added to the any-one check, so a request carrying only oaid passes
                    // here although the same values would fail the get path.
                    if (StringUtils.isBlank(uniqueDeviceUpdateParam.getImei()) && StringUtils.isBlank(uniqueDeviceUpdateParam.getAndroidid()) && StringUtils.isBlank(uniqueDeviceUpdateParam.getOaid()) && StringUtils.isBlank(uniqueDeviceUpdateParam.getDeviceId())) {
                        log.error("[updateUniqueDevice] android device info is empty,appKey={},uniqueDeviceUpdateParam={}", appKey, uniqueDeviceUpdateParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    uniqueDevice = uniqueDeviceGetAccessor.getAndroidUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getOaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDeviceId());
                    if (uniqueDevice == null) {
                        uniqueDevice = uniqueDeviceSaveAccessor.saveAndroidUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getOaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDeviceId(), uniqueDeviceUpdateParam.getDci());
                    } else {
                        // dci is written on update as well as on creation, unlike the get path.
                        uniqueDevice = uniqueDeviceUpdateAccessor.updateAndroidUniqueDevice(uniqueDevice, uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getOaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDci());
                    }
                    break;
                case HARMONY:
                    // Harmony still requires a device ID even when oaid is given.
                    if (StringUtils.isBlank(uniqueDeviceUpdateParam.getDeviceId())) {
                        log.error("[updateUniqueDevice] harmony device info is empty,appKey={},uniqueDeviceUpdateParam={}", appKey, uniqueDeviceUpdateParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }

                    uniqueDevice = uniqueDeviceGetAccessor.getHarmonyUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getOaid(), uniqueDeviceUpdateParam.getDeviceId());
                    if (uniqueDevice == null) {
                        uniqueDevice = uniqueDeviceSaveAccessor.saveHarmonyUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getOaid(), uniqueDeviceUpdateParam.getDeviceId());
                    } else {
                        // Only oaid is refreshed on an existing Harmony entity; the device ID is
                        // already part of it.
                        uniqueDevice = uniqueDeviceUpdateAccessor.updateHarmonyUniqueDevice(uniqueDevice, uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getOaid());
                    }
                    break;
                default:
                    log.error("[updateUniqueDevice] invalid platform,platform={},uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam.getPlatform(), uniqueDeviceUpdateParam);
                    return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
            }

            // A null from save or update produces the update-specific failure code rather than the
            // get one.
            if (uniqueDevice == null) {
                log.error("[updateUniqueDevice] unique device update failed,uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam);
                return HttpResponse.error(StatusCodeEnum.UNIQUE_DEVICE_UPDATE_FAILED_ERROR);
            }

            // log
            UniqueDeviceDTO uniqueDeviceDTO = new UniqueDeviceDTO();
            BeanCopierUtil.copyProperties(uniqueDeviceUpdateParam, uniqueDeviceDTO);
            // Marks the record so update and get events can be told apart in the shared log.
            uniqueDeviceDTO.setOperationId("UPDATE");
            uniqueDeviceDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
            biLogManager.writeUniqueDevice(uniqueDeviceDTO);

            uniqueDeviceResultDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        } finally {
            // Releases with the same key and value built before the try, on every exit path.
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
    }

}
