/*
 * Runnable that resolves ASA attribution for one deviceactive record and, when the response claims
 * a click, writes an install attribution event to the BI log. run tags the thread's MDC with a new
 * trace id and loads the project's ASA integration info. It then posts the record's ASA token to
 * the configured attribution URL up to three times and maps the response plus device fields onto
 * an AttributionEntity. Every exception is logged and swallowed.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AsaClaimType;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.AsaAttributionResponse;
import com.fennolor.keel.bi.advtracking.model.AsaIntegrationInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SpringContextUtil;
import com.fennolor.keel.bi.advtracking.util.Util;

import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

public class AsaTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AsaTask.class);
    /**
     * Both beans are looked up when the task is constructed, because field initializers run before
     * the constructor body. The Spring context must therefore be ready before a task is created.
     */
    final BiLogManager biLogManager = SpringContextUtil.getBean(BiLogManager.class);
    final AttributionManager attributionManager = SpringContextUtil.getBean(AttributionManager.class);
    /**
     * Built by DeviceactiveLogTransformer, where the asatoken is set only for iOS lines that carry
     * a 40th field.
     */
    DeviceactiveDTO asaParam;

    public AsaTask(DeviceactiveDTO asaParam) {
        this.asaParam = asaParam;
    }

    @Override
    public void run() {

        try {
            MDC.put("traceId", Util.generateUUIDWithoutHyphen());
            String projectId = asaParam.getProjectId();
            AsaIntegrationInfo asaIntegrationInfo = attributionManager.getAsaIntegrationInfo(projectId);
            // Missing integration config ends the task at once, without any HTTP request or retry.
            if (asaIntegrationInfo == null) {
                log.error("[asaAttribution] asa integration info is null,projectId={},asaParam={}", projectId, asaParam);
                return;
            }

            // Each attempt counts as a success only when the parsed response has a non-null
            // attribution flag. For example, fail, fail, success makes three requests and two
            // 5-second pauses.
            int requestNum = 0;
            boolean requestSuccess;
            AsaAttributionResponse asaAttribution;
            do {
                String response = null;
                try {
                    //获取asa的归因信息
                    response = HttpUtil.postText(asaIntegrationInfo.getAttributionGetUrl(), asaParam.getAsatoken(), null);
                } catch (Exception e) {
                    log.warn("[asaAttribution] get asa attribution info exception,projectId={},deviceId={},asaToken={},message={}", asaParam.getProjectId(), asaParam.getDeviceId(), asaParam.getAsatoken(), e.getMessage());
                }
                requestNum++;
                asaAttribution = JsonUtil.jsonToObject(response, AsaAttributionResponse.class);
                requestSuccess = asaAttribution != null && asaAttribution.getAttribution() != null;
                if (!requestSuccess) {
                    // The pause also follows the third failed attempt, so total failure waits
                    // about 15 seconds. An interrupt during the sleep ends in the outer catch.
                    Thread.sleep(5000);
                }
            } while (requestNum < 3 && !requestSuccess);
            // Repeats the success test because the loop can also end by exhausting its three
            // attempts.
            if (asaAttribution == null || asaAttribution.getAttribution() == null) {
                log.warn("[asaAttribution] get asa attribution info failed,projectId={},deviceId={},asaToken={}", asaParam.getProjectId(), asaParam.getDeviceId(), asaParam.getAsatoken());
                return;
            }

            log.info("[asaAttribution] get asa attribution info success,projectId={},deviceId={},asaAttribution={}",
                    asaParam.getProjectId(), asaParam.getDeviceId(), asaAttribution);
            // Boolean.TRUE.equals treats a null flag as false. Only a true attribution with a
            // click claim type produces an event; any other result ends after the info log.
            if (Boolean.TRUE.equals(asaAttribution.getAttribution()) && AsaClaimType.CLICK.getValue().equals(asaAttribution.getClaimType())) {
                //生成激活指令，激活时间使用当前时间
                int eventTimestamp = DateUtil.getCurrentSecondsTime();
                String networkName = MediaEnum.ASA.getDesc();
                // Absent ids default to empty strings, so the tracker and the stored ids get ""
                // rather than a null.
                String campaignId = "";
                if (asaAttribution.getCampaignId() != null) {
                    campaignId = asaAttribution.getCampaignId().toString();
                }
                String adGroupId = "";
                if (asaAttribution.getAdGroupId() != null) {
                    adGroupId = asaAttribution.getAdGroupId().toString();
                }
                String keywordId = "";
                if (asaAttribution.getKeywordId() != null) {
                    keywordId = asaAttribution.getKeywordId().toString();
                }
                AttributionEntity attributionEntity = new AttributionEntity();
                attributionEntity.setId(null);
                attributionEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
                attributionEntity.setInstallTs(eventTimestamp);
                attributionEntity.setPid(projectId);
                // A non-numeric platform field throws NumberFormatException here, which the outer
                // catch logs, so no event is written.
                attributionEntity.setPlatform(Integer.valueOf(asaParam.getPlatform()));
                attributionEntity.setChannel(asaParam.getChannel());
                attributionEntity.setSubChan(asaParam.getSubChan());
                attributionEntity.setDeviceId(asaParam.getDeviceId());
                attributionEntity.setDeviceTimezone(asaParam.getDTimezone());
                attributionEntity.setOsVersion(asaParam.getDeviceSystem());
                attributionEntity.setDeviceType(asaParam.getDeviceModel());
                attributionEntity.setIdfa(asaParam.getIdfa());
                attributionEntity.setIdfv(asaParam.getIdfv());
                attributionEntity.setCaid1(asaParam.getCaid1());
                attributionEntity.setCaid2(asaParam.getCaid2());
                attributionEntity.setIp(asaParam.getClientIp());
                attributionEntity.setCountry(IpUtil.getCountryCodeByIp(asaParam.getClientIp()));
                attributionEntity.setUa(asaParam.getUa());
                attributionEntity.setAppKey(asaParam.getAppKey());
                attributionEntity.setAttributionType(AttributionTypeEnum.ATTRIBUTION_INSTALL.getCode());
                attributionEntity.setBiChannel(Util.getBiChannel(asaParam.getPlatform(), asaParam.getChannel(), asaParam.getSubChan()));
                // A blank click date leaves clickTime unset. Otherwise the UTC-formatted date is
                // reformatted to the plain datetime pattern.
                if (StringUtils.hasText(asaAttribution.getClickDate())) {
                    attributionEntity.setClickTime(DateUtil.convertFormat(asaAttribution.getClickDate(), DateUtil.DTF_DATETIME_UTC, ZoneOffset.UTC, DateUtil.DTF_DATETIME));
                }
                attributionEntity.setMedia(MediaEnum.ASA.getCode());
                attributionEntity.setMediaCategory(MediaCategory.PRECISION_MARKETING.getValue());
                attributionEntity.setNetworkname(networkName);
                // orgId is dereferenced without a null check, so a response lacking it ends in the
                // outer catch with no event written.
                attributionEntity.setAccount_id(asaAttribution.getOrgId().toString());
                // The tracker is computed from the network name and the three ids. The keyword id
                // is also stored as creative_id.
                attributionEntity.setTracker(attributionManager.getTrackerMd5ByIds(networkName, campaignId, adGroupId, keywordId));
                attributionEntity.setCampaign_id(campaignId);
                attributionEntity.setAdgroup_id(adGroupId);
                attributionEntity.setCreative_id(keywordId);
                attributionEntity.setOrgId(asaAttribution.getOrgId().toString());
                attributionEntity.setKeywordId(keywordId);
                attributionEntity.setConversionType(asaAttribution.getConversionType());
                // The adid is chosen by DeviceInfoUtil from the idfa, the idfv and the device id.
                attributionEntity.setAdid(DeviceInfoUtil.getIOSAdid(asaParam.getIdfa(), asaParam.getIdfv(), asaParam.getDeviceId()));
                attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.ASATOKEN.getField());
                log.info("[asaAttribution] attribution success,projectId={},deviceId={},attributionInfo={}",
                        asaParam.getProjectId(), asaParam.getDeviceId(), attributionEntity);
                biLogManager.writeBiLogAdevent(attributionEntity);
            }
        } catch (Exception e) {
            // Passing e as the last argument makes SLF4J log the full stack trace along with the
            // record.
            log.error("[asaAttribution] attribution exception,projectId={},asaParam={}", asaParam.getProjectId(), asaParam, e);
        } finally {
            //释放MDC变量，避免线程复用时相互污染
            MDC.remove("traceId");
        }
    }
}
