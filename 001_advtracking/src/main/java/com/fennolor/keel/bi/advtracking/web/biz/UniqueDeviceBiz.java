/*
 * Resolves or registers one stored device record for an app's Android clients and returns its id.
 * Both public methods follow the same path. Each checks the app key with AppManager and requires
 * the requested platform to equal the app's platform. It then takes a CacheManager lock keyed by
 * project, app key and deviceId, and inside try/finally looks up the entity and creates it if
 * absent; update also modifies an existing one. Last it writes a BI log entry and returns the
 * entity's device id. Only ANDROID is handled in the switch; other matching platforms get a
 * platform error.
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
import com.fennolor.keel.bi.advtracking.manager.AppManager;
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

@Service
public class UniqueDeviceBiz {

    private static final Logger log = LoggerFactory.getLogger(UniqueDeviceBiz.class);

    @Autowired
    CacheManager cacheManager;
    @Autowired
    UniqueDeviceGetAccessor uniqueDeviceGetAccessor;
    @Autowired
    UniqueDeviceSaveAccessor uniqueDeviceSaveAccessor;
    @Autowired
    UniqueDeviceUpdateAccessor uniqueDeviceUpdateAccessor;
    @Autowired
    AppManager appManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Returns an error response for a bad app key, a mismatched platform or empty identifiers.
     * Otherwise it returns success with the stored id, or success with an empty result when
     * another call holds the lock.
     */
    public HttpResponse<?> getUniqueDevice(UniqueDeviceGetParam uniqueDeviceGetParam) throws Exception {
        String appKey = uniqueDeviceGetParam.getAppKey();
        if(!appManager.isValidApp(appKey)){
            log.error("[getUniqueDevice] invalid app key,appKey={},uniqueDeviceGetParam={}", appKey, uniqueDeviceGetParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }
        // 判断平台和appKey之间的对应关系
        Integer platformId = appManager.getPlatformByAppKey(appKey);
        // fromValue gives null for an unknown code, caught by the check below. A valid platform
        // still fails when it differs from the app's own, e.g. an ANDROID app called with the IOS
        // code.
        PlatformEnum platformEnum = PlatformEnum.fromValue(Integer.valueOf(uniqueDeviceGetParam.getPlatform()));
        if(platformEnum==null || !platformEnum.getCode().equals(platformId)){
            log.error("[getUniqueDevice] invalid platform,platform={},appKeyPlatformId={},uniqueDeviceGetParam={}", uniqueDeviceGetParam.getPlatform(), platformId, uniqueDeviceGetParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }
        // 返回结构
        UniqueDeviceResultDTO uniqueDeviceResultDTO = new UniqueDeviceResultDTO();
        // 获取锁、同步处理
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.UNIQUE_DEVICE_LOCK, uniqueDeviceGetParam.getProjectId(), appKey, uniqueDeviceGetParam.getDeviceId());
        // A fresh random value per call is passed to both acquire and release, pairing the release
        // with this acquisition.
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        // A concurrent call for the same project, app key and deviceId does not wait; it gets
        // success with no deviceUniqueId set.
        if (!lockSuccess) {
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        }
        // From here every return, and any exception from the accessors or the log writer, passes
        // through the finally that releases the lock.
        try {
            switch (platformEnum){
                // At least one of imei, androidid or deviceId must be non-blank; isBlank treats
                // null, empty and whitespace-only alike. Gaid is always passed as "", so it never
                // affects a GET.
                case ANDROID:
                    // 入参校验
                    if(StringUtils.isBlank(uniqueDeviceGetParam.getImei()) && StringUtils.isBlank(uniqueDeviceGetParam.getAndroidid()) && StringUtils.isBlank(uniqueDeviceGetParam.getDeviceId())){
                        log.error("[getUniqueDevice] android device info is empty,appKey={},uniqueDeviceGetParam={}", appKey, uniqueDeviceGetParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }
                    // 查询
                    UniqueDeviceEntity uniqueDevice = uniqueDeviceGetAccessor.getAndroidUniqueDevice(uniqueDeviceGetParam.getProjectId(), uniqueDeviceGetParam.getImei(), "", uniqueDeviceGetParam.getAndroidid(), uniqueDeviceGetParam.getDeviceId());
                    // When nothing matches, a record is created from the same identifiers plus
                    // dci. A null from the save is caught by the next check.
                    if(uniqueDevice==null){
                        uniqueDevice = uniqueDeviceSaveAccessor.saveAndroidUniqueDevice(uniqueDeviceGetParam.getProjectId(), uniqueDeviceGetParam.getImei(), "", uniqueDeviceGetParam.getAndroidid(), uniqueDeviceGetParam.getDeviceId(), uniqueDeviceGetParam.getDci());
                    }
                    if(uniqueDevice==null){
                        log.error("[getUniqueDevice] get unique device failed,uniqueDeviceGetParam={}", uniqueDeviceGetParam);
                        return HttpResponse.error(StatusCodeEnum.UNIQUE_DEVICE_GET_FAILED_ERROR);
                    }
                    // 组装日志、写入日志
                    UniqueDeviceDTO uniqueDeviceDTO = new UniqueDeviceDTO();
                    // Copies the request's matching properties into the log DTO, then sets the
                    // operation and the resolved id before writing.
                    BeanCopierUtil.copyProperties(uniqueDeviceGetParam, uniqueDeviceDTO);
                    uniqueDeviceDTO.setOperationId("GET");
                    uniqueDeviceDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
                    biLogManager.writeUniqueDevice(uniqueDeviceDTO);
                    // 构造返回
                    uniqueDeviceResultDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
                    return HttpResponse.success().setData(uniqueDeviceResultDTO);
                // Reached by platforms that match the app but are not Android, after the lock was
                // taken; the finally still releases it.
                default:
                    log.error("[getUniqueDevice] invalid platform,platform={},uniqueDeviceGetParam={}", uniqueDeviceGetParam.getPlatform(), uniqueDeviceGetParam);
                    return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
            }
        } finally {
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
    }

    /**
     * Follows getUniqueDevice, but gaid takes part in validation, lookup and save, and a found
     * record is updated rather than returned as is.
     */
    public HttpResponse<?> updateUniqueDevice(UniqueDeviceUpdateParam uniqueDeviceUpdateParam) throws Exception {
        String appKey = uniqueDeviceUpdateParam.getAppKey();
        if(!appManager.isValidApp(appKey)){
            log.error("[updateUniqueDevice] invalid app key,appKey={},uniqueDeviceUpdateParam={}", appKey, uniqueDeviceUpdateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_APPKEY_INVALID_ERROR);
        }
        // 判断平台和appKey之间的对应关系
        Integer platformId = appManager.getPlatformByAppKey(appKey);
        PlatformEnum platformEnum = PlatformEnum.fromValue(Integer.valueOf(uniqueDeviceUpdateParam.getPlatform()));
        if(platformEnum==null || !platformEnum.getCode().equals(platformId)){
            log.error("[updateUniqueDevice] invalid platform,platform={},appKeyPlatformId={},uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam.getPlatform(), platformId, uniqueDeviceUpdateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
        }
        // 返回结构
        UniqueDeviceResultDTO uniqueDeviceResultDTO = new UniqueDeviceResultDTO();
        // 获取锁、同步处理
        String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(CacheKey.RedisKeyPrefix.UNIQUE_DEVICE_LOCK, uniqueDeviceUpdateParam.getProjectId(), appKey, uniqueDeviceUpdateParam.getDeviceId());
        String attributionLockValue = Util.generateUUIDWithoutHyphen();
        Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
        if (!lockSuccess) {
            return HttpResponse.success().setData(uniqueDeviceResultDTO);
        }
        try {
            switch (platformEnum){
                // Any one of imei, androidid, gaid or deviceId being non-blank lets the call
                // proceed.
                case ANDROID:
                    // 入参校验
                    if(StringUtils.isBlank(uniqueDeviceUpdateParam.getImei()) && StringUtils.isBlank(uniqueDeviceUpdateParam.getAndroidid())
                            && StringUtils.isBlank(uniqueDeviceUpdateParam.getGaid()) && StringUtils.isBlank(uniqueDeviceUpdateParam.getDeviceId())){
                        log.error("[updateUniqueDevice] android device info is empty,appKey={},uniqueDeviceUpdateParam={}", appKey, uniqueDeviceUpdateParam);
                        return HttpResponse.error(StatusCodeEnum.PARAM_DEVICE_INFO_INVALID_ERROR);
                    }
                    // 查询
                    UniqueDeviceEntity uniqueDevice = uniqueDeviceGetAccessor.getAndroidUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getGaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDeviceId());
                    if(uniqueDevice==null){
                        uniqueDevice = uniqueDeviceSaveAccessor.saveAndroidUniqueDevice(uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getGaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDeviceId(), uniqueDeviceUpdateParam.getDci());
                    }else{
                        // The update gets the found entity and the new identifiers, plus projectId
                        // and dci, but not the request's deviceId.
                        uniqueDevice = uniqueDeviceUpdateAccessor.updateAndroidUniqueDevice(uniqueDevice, uniqueDeviceUpdateParam.getProjectId(), uniqueDeviceUpdateParam.getImei(), uniqueDeviceUpdateParam.getGaid(), uniqueDeviceUpdateParam.getAndroidid(), uniqueDeviceUpdateParam.getDci());
                    }
                    // One null check covers both a failed save and a failed update, and both
                    // report UNIQUE_DEVICE_UPDATE_FAILED_ERROR.
                    if(uniqueDevice==null){
                        log.error("[updateUniqueDevice] unique device update failed,uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam);
                        return HttpResponse.error(StatusCodeEnum.UNIQUE_DEVICE_UPDATE_FAILED_ERROR);
                    }
                    // 组装日志、写入日志
                    UniqueDeviceDTO uniqueDeviceDTO = new UniqueDeviceDTO();
                    BeanCopierUtil.copyProperties(uniqueDeviceUpdateParam, uniqueDeviceDTO);
                    // Logged as UPDATE even when the record was newly saved above.
                    uniqueDeviceDTO.setOperationId("UPDATE");
                    uniqueDeviceDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
                    biLogManager.writeUniqueDevice(uniqueDeviceDTO);
                    // 构造返回
                    uniqueDeviceResultDTO.setDeviceUniqueId(uniqueDevice.getDeviceId());
                    return HttpResponse.success().setData(uniqueDeviceResultDTO);
                default:
                    log.error("[updateUniqueDevice] invalid platform,platform={},uniqueDeviceUpdateParam={}", uniqueDeviceUpdateParam.getPlatform(), uniqueDeviceUpdateParam);
                    return HttpResponse.error(StatusCodeEnum.PARAM_PLATFORM_INVALID_ERROR);
            }
        } finally {
            // Runs on every exit from the try, including error returns and exceptions.
            cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
        }
    }
}
