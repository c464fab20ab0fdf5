/*
 * Records Weibo ad clicks and reports app conversions back to Weibo. init reads each project's
 * upload URL and company from an XML element into mediaInfos, and uploadConversion looks them up
 * by the event's project id, so a project's conversions are sent only after init has run for it.
 * processClick fills log fields on the incoming click and derives its platform and CAIDs. It then
 * writes a BI log line and sends a JSON entity to the project's Kafka click producer.
 * uploadConversion maps the event to a Weibo action, adds the one device identifier used for
 * attribution, sends a GET request and checks the JSON code.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.WeiboConversionEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.WeiboClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.WeiboConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class Weibo implements AdvTrackingProcess {
    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    @Override
    public void init(Element ele) {}

    @Data
    @AllArgsConstructor
    private static class MediaInfo {
        private String conversionUploadUrl;
        private String company;
    }

    /**
     * Keyed by project id; calling init again for the same id replaces the earlier entry.
     */
    final Map<String, MediaInfo> mediaInfos = new HashMap<>();

    /**
     * 1.项目初始化
     * @param projectId
     * @param ele
     */
    @Override
    public void init(String projectId, Element ele) {
        // dom4j returns null for an absent attribute, so the stored URL or company can be null.
        String conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        String company = ele.attributeValue("company");
        MediaInfo mediaInfo = new MediaInfo(conversionUploadUrl, company);
        mediaInfos.put(projectId, mediaInfo);
    }

    /**
     * 2.微博没有pc点击上报
     * @param pcClickDTO
     */
    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {}

    /**
     * 3.点击上报
     * @param clickImpressionDTO
     */
    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        try {
            //1.点击上报,赋值
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            // Server clock in seconds at processing time, not the click's own ts; it feeds
            // logTime, eventTime and the entity's ts and tsDate.
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime,
                    Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            // Computed before the platform branch because the entity carries it for iOS and
            // Android alike.
            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // "0" means Android and "1" means iOS; any other value, null included, is unknown, the
            // same mapping as platformNum.
            if ("0".equals(clickImpressionDTO.getOs())) {
                //2-a.安卓设备
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            } else if ("1".equals(clickImpressionDTO.getOs())) {
                //2-b.ios设备
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                //归因所需：caid解析
                if (StringUtils.hasText(clickImpressionDTO.getCaid())) {
                    // Decoded first so that encoded commas and underscores become real separators;
                    // a malformed percent sequence throws and is caught at the end of the method.
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(), "UTF-8");
                    List<IOSCaid> caidList = new ArrayList<IOSCaid>();
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(caid)) {
                        // Expected shape is comma-separated version_caid pairs, such as
                        // "v1_aaa,v2_bbb"; an entry without an underscore is skipped, and text
                        // after a second underscore is dropped.
                        String[] split1 = caid.split(",");
                        for(String split1String : split1) {
                            String[] split2 = split1String.split("_");
                            if(split2.length > 1) {
                                IOSCaid iosCaid = new IOSCaid();
                                iosCaid.setVersion(split2[0]);
                                iosCaid.setCaid(split2[1]);
                                caidList.add(iosCaid);
                            }
                        }
                    }
                    if (!caidList.isEmpty()) {
                        // Versions are compared as strings in descending order, so "v1_aaa,v2_bbb"
                        // yields caid1 = bbb and caid2 = aaa; a single entry leaves caid2 unset.
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        //最新版本的caid
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid());
                        //次新版本的caid
                        if (caidList.size() > 1) {
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid());
                        }
                    }
                }
            } else {
                //2-c.其他设备
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            //2.写点击上报日志
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            // The BI log is written before the Kafka step, so a click is logged even when its
            // platform is unknown or no producer exists.
            biLogManager.writeClickBiLog(content);

            //3.放入kafka,异步写mongo
            MongoTableEnum mongoTable = null;
            WeiboClickEntity entity = new WeiboClickEntity();
            // Copy first, then override: ts is replaced by eventTime, and for iOS the copied CAIDs
            // are replaced by their MD5 hashes.
            BeanCopierUtil.copyProperties(clickImpressionDTO, entity);
            //点击事件时间
            entity.setTs(eventTime);
            //点击事件日期
            entity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            // ip:ua
            entity.setIpua(ipua);

            // Tests the platform code set in the branch above, not the raw os value.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    //caid 取md5存储
                    entity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    //caid 取md5存储
                    entity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                //idfa_md5 存入 idfa 字段，全零值忽略
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5()) &&
                        !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa_md5())) {
                    // Lowercased, like the Android identifiers below.
                    entity.setIdfa(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;

            } else if (PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())) {
                //设置 oaid、androidid、imei、mac
                if (clickImpressionDTO.getOaid_md5() != null) entity.setOaid(clickImpressionDTO.getOaid_md5().toLowerCase());
                // Each Android identifier is copied and lowercased only when non-null; a null
                // leaves the field as copyProperties set it.
                if (clickImpressionDTO.getAndroidid() != null) entity.setAndroidid(clickImpressionDTO.getAndroidid().toLowerCase());
                // 统一转成小写
                if (clickImpressionDTO.getImei() != null) entity.setImei(clickImpressionDTO.getImei().toLowerCase());
                if (clickImpressionDTO.getMac() != null) entity.setMac(clickImpressionDTO.getMac().toLowerCase());
                // Android and iOS clicks get separate tables; the table name also prefixes the
                // Kafka key.
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            // mongoTable stays null for unknown platforms, so those clicks produce only the BI log
            // line.
            if (mongoTable != null) {
                // A null pid throws here, and the exception is caught at the end of the method.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if (topicProducer == null) {
                    log.error("[processClick] topic producer not exist,projectId={}", clickImpressionDTO.getPid());
                } else {
                    // The key is the table name, a dash and the log id, for example a name
                    // followed by "-" and the id set at the top of the method.
                    topicProducer.send(mongoTable.getName() + "-" + clickImpressionDTO.getLogId(), JsonUtil.objectToJson(entity));
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so the caller never sees an exception from
            // click processing.
            log.error("[processClick] process click exception,clickImpression={}", clickImpressionDTO, e);
        }
    }

    /**
     * 4.H5上报
     * @param webEvent
     */
    @Override
    public void uploadWebConversion(WebEventDTO webEvent){}

    /**
     * 5.app上报转化
     * @param uploadInfo
     * @param zlEvent
     */
    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events with no Weibo action mapping return before any lookup or request.
        WeiboConversionEnum conversionEnum = WeiboConversionEnum.getCodeByZlEvent(zlEvent.getEventName());
        if (conversionEnum == null) {
            return;
        }
        try {
            String projectId = zlEvent.getProjectId();
            // Filled only by init(projectId, ele); a project that was never initialised is logged
            // and skipped.
            MediaInfo mediaInfo = mediaInfos.get(projectId);
            if (mediaInfo == null) {
                log.error("[uploadPcConversion] project media info not exist,projectId={},mediaProjectIds={},zlEvent={}", projectId, mediaInfos.keySet(), zlEvent);
                return;
            }

            // 回传参数
            Map<String, Object> params = new HashMap<>();
            params.put("company", mediaInfo.getCompany());
            // IMP carries the callback parameter kept in the upload info.
            params.put("IMP", uploadInfo.getCallbackParam());
            params.put("action_type", conversionEnum.getCode());
            params.put("active_time", zlEvent.getEventTime());

            if (WeiboConversionEnum.PAY.getEvent().equals(zlEvent.getEventName())
                    && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                // Parsed as an int and divided by 100 with truncation, so "1999" sends 19; a
                // non-numeric amount throws and is caught at the end of the method.
                params.put("price", Integer.parseInt(zlEvent.getCurrencyAmount()) / 100);
            }

            //按归因所用的设备信息设置设备参数
            DeviceInfoEnum deviceInfo = DeviceInfoEnum.getEnumByField(uploadInfo.getAttributionDeviceInfo());

            // Exactly one identifier family is added per request. A null deviceInfo throws
            // NullPointerException on the switch, and it is caught at the end of the method.
            switch (deviceInfo) {
                case IMEI:
                    // IMEI is lowercased before hashing, and every hash sent here is uppercased.
                    params.put("imei", Util.md5(zlEvent.getImei().toLowerCase()).toUpperCase());
                    break;
                case OAID:
                    params.put("oaid", Util.md5(zlEvent.getOaid()).toUpperCase());
                    break;
                case ANDROIDID:
                    break;
                case IDFA:
                    params.put("idfa", Util.md5(zlEvent.getIdfa()).toUpperCase());
                    break;
                case CAID1:
                    // The CAID is sent raw under GX_CAID, taking caid1 or caid2 depending on which
                    // one attribution used.
                    params.put("GX_CAID", zlEvent.getCaid1());
                    break;
                case CAID2:
                    params.put("GX_CAID", zlEvent.getCaid2());
                    break;
                case IPUA:
                    // IP and UA are sent as plain values, with no hashing.
                    params.put("ip", zlEvent.getClientIp());
                    params.put("ua", zlEvent.getUa());
                    break;
                default:
                    log.error("[uploadConversion] unknown attribution device info,attributionDeviceInfo={},uploadInfo={},zlEvent={}",
                            uploadInfo.getAttributionDeviceInfo(), uploadInfo, zlEvent);
                    // An unmapped attribution type sends nothing.
                    return;
            }
            //上报转化，失败重试一次
            String response;
            try {
                // Only an exception triggers the single retry; a non-zero response code does not.
                // A second exception goes to the outer catch.
                response = HttpUtil.get(mediaInfo.getConversionUploadUrl(), params, null);
            } catch (Exception e) {
                response = HttpUtil.get(mediaInfo.getConversionUploadUrl(), params, null);
            }
            // Null means the body could not be parsed into the response type, for example an empty
            // or non-JSON body.
            WeiboConversionResponse conversionResponse = JsonUtil.jsonToObject(response, WeiboConversionResponse.class);
            if (conversionResponse == null) {
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",
                        mediaInfo.getConversionUploadUrl(), params, response, zlEvent.getLogId());
                return;
            }

            // Any non-zero code counts as failure; the success log below is written only for code
            // 0.
            if (conversionResponse.getCode() != 0) {
                log.error("[uploadConversion] upload conversion failed,code={},result={},url={},params={},eventLogId={}",
                        conversionResponse.getCode(), conversionResponse.getResult(), mediaInfo.getConversionUploadUrl(), params, zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",
                    projectId, zlEvent.getEventName(), zlEvent.getDeviceId(), zlEvent.getEventName(), zlEvent.getLogId(), zlEvent.getCurrencyAmount());
        } catch (Exception e) {
            // Errors are logged with the whole event and swallowed, so the caller never sees an
            // exception from uploading.
            log.error("[uploadConversion] upload conversion exception,zlEvent={}", zlEvent, e);
        }
    }

    /**
     * 6.没有pc回传
     * @param uploadInfo
     * @param zlEvent
     */
    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {}

    /**
     * 7.设备类型转换
     * @param os
     * @return
     */
    @Override
    public int platformNum(String os) {
        // Mirrors the os mapping in processClick: "0" is Android, "1" is iOS, and anything else,
        // null included, is unknown.
        if ("0".equals(os)) {
            return PlatformEnum.ANDROID.getCode();
        }
        if ("1".equals(os)) {
            return PlatformEnum.IOS.getCode();
        }
        return PlatformEnum.UNKNOWN.getCode();
    }
}
