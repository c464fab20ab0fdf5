/*
 * Handles one ad medium's click and conversion traffic. processClick stamps each click with server
 * time, a log id and a platform code, then writes it to the BI click log. It then copies the click
 * into an XhsClickEntity and sends it as JSON through the project's Kafka click producer for
 * attribution. uploadConversion maps an in-app event to a conversion type and posts it as JSON to
 * the URL read by init(Element), then checks the reply's numeric code, so init(Element) must run
 * before any upload. The PC, web and project-scoped hooks do nothing here.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.XhsConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.XhsClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.IOSCaid;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.XhsConversionResponse;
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

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * @Description 小红书平台
 **/
@Service
public class Xhs implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Xhs.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    /**
     * Upload endpoint, set from the conversion_upload_url attribute in init(Element); dom4j gives
     * null for a missing attribute, so it stays null until init runs with that attribute.
     */
    String conversionUploadUrl;

    /**
     * Sent as the "platform" field of every conversion upload; read from the source_platform
     * attribute.
     */
    String sourcePlatform;

    @Override
    public void init(Element ele) {
        this.conversionUploadUrl = ele.attributeValue("conversion_upload_url");
        this.sourcePlatform = ele.attributeValue("source_platform");
    }

    @Override
    public void init(String projectId, Element ele) {

    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // Any exception below is caught and logged, so the click is dropped. A failure before the
        // BI log write, such as a bad caid, loses both outputs. A failure after it, such as a null
        // project id, leaves the click logged but not sent to Kafka.
        try{
            // 点击记录入DB
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // os "0" maps to Android and "1" to iOS; platformNum uses the same mapping, so change
            // both together.
            if ("0".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            }else if("1".equals(clickImpressionDTO.getOs())){
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());

                // caid arrives URL-encoded as comma-separated version_md5 pairs. Decoding before
                // the split means an encoded comma is also split on.
                if(StringUtils.hasText(clickImpressionDTO.getCaid())){
                    String caid = URLDecoder.decode(clickImpressionDTO.getCaid(),"UTF-8");
                    String[] caids = caid.split(",");
                    List<IOSCaid> caidList = new ArrayList<>(caids.length);

                    for(String caidArray: caids){
                        // Each entry needs an underscore, otherwise caidInfo[1] throws and the
                        // catch drops the whole click; text after a second underscore is ignored.
                        String[] caidInfo = caidArray.split("_");
                        IOSCaid iosCaid = new IOSCaid();
                        caidList.add(iosCaid);
                        iosCaid.setVersion(caidInfo[0]);
                        iosCaid.setCaid_md5(caidInfo[1]);
                    }

                    if(null == caidList || caidList.isEmpty()){
                    }else{
                        // Versions are sorted as strings, highest first: "1_aaa,2_bbb" gives caid1
                        // = bbb and caid2 = aaa. Because the comparison is lexical, "10" sorts
                        // below "9".
                        caidList.sort(Comparator.comparing(IOSCaid::getVersion).reversed());
                        clickImpressionDTO.setCaid1(caidList.get(0).getCaid_md5());
                        if(caidList.size()>1){
                            clickImpressionDTO.setCaid2(caidList.get(1).getCaid_md5());
                        }
                    }
                }
            }else{
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            // Written after the platform and caid fields are set, so the log records them. Every
            // platform is logged, including unknown.
            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            XhsClickEntity xhsClickEntity = new XhsClickEntity();
            // Bean copy first, then ts is overwritten with server seconds and tsDate with the same
            // instant in milliseconds.
            BeanCopierUtil.copyProperties(clickImpressionDTO, xhsClickEntity);
            xhsClickEntity.setTs(eventTime);
            xhsClickEntity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            xhsClickEntity.setIpua(ipua);

            // Only iOS clicks get device ids set here; Android entities keep only what the bean
            // copy brought over.
            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    xhsClickEntity.setCaid1(clickImpressionDTO.getCaid1());
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    xhsClickEntity.setCaid2(clickImpressionDTO.getCaid2());
                }
                // One fixed md5 value is skipped; any other non-blank idfa_md5 is stored
                // lower-cased so matching ignores the case it arrived in.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa_md5())
                        && !"9f89c84a559f573636a47ff8daed0d33".equals(clickImpressionDTO.getIdfa_md5())) {
                    xhsClickEntity.setIdfa(clickImpressionDTO.getIdfa_md5().toLowerCase());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            }else if(PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())){
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            // mongodb写入，用于归因
            if(null != mongoTable) {
                // Producers are looked up by project id; a null pid makes toString throw into the
                // catch.
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if(null == topicProducer){
                    log.error("[processClick] topic producer not exist,projectId={}",clickImpressionDTO.getPid());
                }else{
                    // Message key is "<table name>-<logId>", so the same click is keyed the same
                    // way on each send.
                    topicProducer.send(mongoTable.getName()+"-"+clickImpressionDTO.getLogId(), JsonUtil.objectToJson(xhsClickEntity));
                }
            }
        }catch (Exception e){
            log.error("[processClick] process click exception,clickImpression={}",clickImpressionDTO,e);
        }
    }

    @Override
    public void uploadWebConversion(WebEventDTO webEvent) {

    }

    @Override
    public void uploadConversion(MediaConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {
        // Events with no mapped conversion type are ignored without logging.
        XhsConversion xhsConversion = XhsConversion.fromValue(zlEvent.getEventName());
        if(xhsConversion == null){
            return;
        }
        // Android events are never uploaded, which is why os is sent as a fixed 1 below.
        if (PlatformEnum.ANDROID.getCode().toString().equals(zlEvent.getPlatform())) {
            return;
        }

        try {
            String projectId = zlEvent.getProjectId();
            Map<String,Object> params = new HashMap<>();
            params.put("event_type",xhsConversion.getCode());
            params.put("click_id",uploadInfo.getClickId());
            // receiveTime is a seconds string turned into milliseconds: "1700000000" becomes
            // 1700000000000. A non-numeric value throws and is logged by the catch.
            params.put("timestamp", DateUtil.secondToMillis(Integer.parseInt(zlEvent.getReceiveTime())));
            params.put("platform",sourcePlatform);
            params.put("advertiser_id",uploadInfo.getAccountId());
            params.put("scene","701");
            params.put("os",1);
            // Exactly one device id is sent, each MD5-hashed and upper-cased. Any IDFA other than
            // the all-zero value goes as idfa_md5. The all-zero value instead sends caid2 as
            // caid0_md5. A blank IDFA sends caid1 as caid1_md5.
            if (StringUtils.hasText(zlEvent.getIdfa()) && !"00000000-0000-0000-0000-000000000000".equals(zlEvent.getIdfa())) {
                params.put("idfa_md5", Util.md5(zlEvent.getIdfa()).toUpperCase());
            }else if(StringUtils.hasText(zlEvent.getIdfa())){
                params.put("caid0_md5", Util.md5(zlEvent.getCaid2()).toUpperCase());
            }
            else {
                params.put("caid1_md5", Util.md5(zlEvent.getCaid1()).toUpperCase());
            }
            // Payment context is added only for PAY events that carry an amount. The amount must
            // parse as an int, so "1999" works and "19.99" throws into the catch.
            // activate_timestamp is the install time in milliseconds.
            if (XhsConversion.PAY.equals(xhsConversion) && StringUtils.hasText(zlEvent.getCurrencyAmount())) {
                Map<String,Object> payValue = new HashMap<>();
                payValue.put("pay",Integer.valueOf(zlEvent.getCurrencyAmount()));
                payValue.put("activate_timestamp",DateUtil.secondToMillis(uploadInfo.getInstallTime()));
                Map<String,Object> properties = new HashMap<>();
                properties.put("properties",payValue);
                params.put("context",properties);
            }
            // A null reply is logged and ends the call; any code other than 0 is logged as a
            // failure with its message.
            String response = HttpUtil.postJson(conversionUploadUrl, JsonUtil.objectToJson(params), null);
            XhsConversionResponse conversionResponse = JsonUtil.jsonToObject(response, XhsConversionResponse.class);
            if(conversionResponse == null){
                log.error("[uploadConversion] upload conversion response is null,url={},params={},response={},eventLogId={}",conversionUploadUrl,params,response,zlEvent.getLogId());
                return;
            }
            if(conversionResponse.getCode() != 0){
                log.error("[uploadConversion] upload conversion failed,code={},msg={},url={},params={},eventLogId={}",conversionResponse.getCode(),conversionResponse.getMsg(),conversionUploadUrl,params,zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},deviceId={},eventName={},eventLogId={},payAmount={}",projectId, zlEvent.getDeviceId(),zlEvent.getEventName(),zlEvent.getLogId(),zlEvent.getCurrencyAmount());

        }catch (Exception e){
            log.error("[uploadConversion] upload conversion exception,zlEvent={}",zlEvent,e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        if("0".equals(os)){
            return PlatformEnum.ANDROID.getCode();
        }else if("1".equals(os)){
            return PlatformEnum.IOS.getCode();
        }else{
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
