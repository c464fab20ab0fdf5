/*
 * Handles a second ad medium's clicks and conversions along the same path as the other media
 * processors. processClick normalizes each click, writes it to the BI click log, and sends a
 * XimalayaClickEntity through the project's Kafka click producer. uploadConversion needs no
 * configuration: it turns the callback URL stored with the attributed click into a conversion
 * request and accepts only a "SUCCESS" reply type. Both init methods and the PC and web hooks are
 * empty. OS values here are the strings "android" and "ios".
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.XimalayaConversion;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.XimalayaClickEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.MediaConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.MediaPcConversionUploadInfo;
import com.fennolor.keel.bi.advtracking.model.XimalayaConversionResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DecimalUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Date;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class Ximalaya implements AdvTrackingProcess {

    private static final Logger log = LoggerFactory.getLogger(Ximalaya.class);

    @Autowired
    AttributionManager attributionManager;

    @Autowired
    KafkaManager kafkaManager;

    @Autowired
    BiLogManager biLogManager;

    @Override
    public void init(Element ele) {

    }

    @Override
    public void init(String projectId, Element ele) {

    }

    @Override
    public void processPcClick(PcClickDTO pcClickDTO) {

    }

    @Override
    public void processClick(ClickImpressionDTO clickImpressionDTO) {
        // Any exception is caught and logged. A failure after the BI log write, such as a null
        // pid, leaves the click logged but not sent.
        try{
            // 点击时间由毫秒转为秒
            clickImpressionDTO.setTs(clickImpressionDTO.getTs() / 1000);
            int eventTime = DateUtil.getCurrentSecondsTime();
            clickImpressionDTO.setLogTime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
            clickImpressionDTO.setEventTime(String.valueOf(eventTime));
            clickImpressionDTO.setDTimezone("UTC+0800");
            clickImpressionDTO.setLogId(biLogManager.getLogId());
            clickImpressionDTO.setLogType(LogTypeEnum.ZLCLICK.getCode());

            String ipua = DeviceInfoUtil.getIpUa(clickImpressionDTO.getIp(), clickImpressionDTO.getUa());

            // Matching is case-sensitive, so "iOS" or "Android" fall to unknown; platformNum uses
            // the same strings.
            if ("android".equals(clickImpressionDTO.getOs())) {
                clickImpressionDTO.setPlatform(PlatformEnum.ANDROID.getCode());
            }else if("ios".equals(clickImpressionDTO.getOs())){
                clickImpressionDTO.setPlatform(PlatformEnum.IOS.getCode());
            }else{
                clickImpressionDTO.setPlatform(PlatformEnum.UNKNOWN.getCode());
            }

            String content = ReflectUtil.classFieldsToBiLog(clickImpressionDTO, ClickImpressionDTO.class);
            biLogManager.writeClickBiLog(content);

            MongoTableEnum mongoTable = null;
            XimalayaClickEntity ximaClickEntity = new XimalayaClickEntity();
            BeanCopierUtil.copyProperties(clickImpressionDTO, ximaClickEntity);
            ximaClickEntity.setTs(eventTime);
            ximaClickEntity.setTsDate(new Date(DateUtil.secondToMillis(eventTime)));
            ximaClickEntity.setIpua(ipua);

            if (PlatformEnum.IOS.getCode().equals(clickImpressionDTO.getPlatform())) {
                if (StringUtils.hasText(clickImpressionDTO.getCaid1())) {
                    // caid1 and caid2 are hashed here with Util.md5, while idfa and oaid take the
                    // already-hashed *_md5 fields.
                    ximaClickEntity.setCaid1(Util.md5(clickImpressionDTO.getCaid1()));
                }
                if (StringUtils.hasText(clickImpressionDTO.getCaid2())) {
                    ximaClickEntity.setCaid2(Util.md5(clickImpressionDTO.getCaid2()));
                }
                // The raw idfa is tested but idfa_md5 is stored. With no raw IDFA, or the all-zero
                // value, the entity keeps whatever the bean copy set.
                if (StringUtils.hasText(clickImpressionDTO.getIdfa())
                        && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getIdfa())) {
                    ximaClickEntity.setIdfa(clickImpressionDTO.getIdfa_md5());
                }
                mongoTable = MongoTableEnum.IOS_CLICK;
            }else if(PlatformEnum.ANDROID.getCode().equals(clickImpressionDTO.getPlatform())){
                // Same pattern for Android: the raw oaid is tested, and its *_md5 field is stored.
                if (StringUtils.hasText(clickImpressionDTO.getOaid())
                        && !"00000000-0000-0000-0000-000000000000".equals(clickImpressionDTO.getOaid())) {
                    ximaClickEntity.setOaid(clickImpressionDTO.getOaid_md5());
                }
                // Android id is hashed and stored unless it is blank or the sixteen-zero value.
                if (StringUtils.hasText(clickImpressionDTO.getAndroidid())
                        && !"0000000000000000".equals(clickImpressionDTO.getAndroidid())) {
                    ximaClickEntity.setAndroidid(Util.md5(clickImpressionDTO.getAndroidid()));
                }
                mongoTable = MongoTableEnum.ANDROID_CLICK;
            }

            // mongodb写入，用于归因
            if(null != mongoTable) {
                TopicProducer topicProducer = kafkaManager.getAdvClickProducerByProjectId(clickImpressionDTO.getPid().toString());
                if(null == topicProducer){
                    log.error("[processClick] topic producer not exist,projectId={}",clickImpressionDTO.getPid());
                }else{
                    topicProducer.send(mongoTable.getName()+"-"+clickImpressionDTO.getLogId(), JsonUtil.objectToJson(ximaClickEntity));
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
        // Unmapped events are skipped. There is no platform filter, so Android and iOS events are
        // both uploaded.
        XimalayaConversion conversion = XimalayaConversion.fromValue(zlEvent.getEventName());
        if(conversion == null){
            return;
        }
        try{
            String projectId = zlEvent.getProjectId();
            // A null callback throws at replace and is logged by the catch.
            String url = uploadInfo.getCallback();
            // 将回调地址中的type=act替换为实际转化类型
            url = url.replace("type=act","type=" + conversion.getCode());
            // The amount is divided by 100 and rounded: "12345" becomes 123.45, appended as
            // pay_amount. It is joined with "&", so the callback must already hold a query string.
            // A non-integer amount throws into the catch.
            if(XimalayaConversion.PAY.getEvent().equals(zlEvent.getEventName()) && StringUtils.hasText(zlEvent.getCurrencyAmount())){
                Double payAmount = DecimalUtil.doubleKeepTwoNumber(Long.parseLong(zlEvent.getCurrencyAmount()) * 1.0 / 100);
                url = url + "&pay_amount=" + payAmount;
            }
            String response = HttpUtil.get(url,null,null);
            // A null reply is logged and ends the call; any type other than "SUCCESS" is logged
            // with its text, data and errors.
            XimalayaConversionResponse conversionResponse = JsonUtil.jsonToObject(response, XimalayaConversionResponse.class);
            if(conversionResponse == null){
                log.error("[uploadConversion] upload conversion response is null,url={},response={},eventLogId={}",url,response,zlEvent.getLogId());
                return;
            }
            if(!"SUCCESS".equals(conversionResponse.getType())){
                log.error("[uploadConversion] upload conversion failed,code={},ret={},msg={},errors={},url={},eventLogId={}",conversionResponse.getType(),conversionResponse.getText(),conversionResponse.getData(),conversionResponse.getErrors(),url,zlEvent.getLogId());
                return;
            }
            log.info("[uploadConversion] upload conversion success,projectId={},conversionName={},deviceId={},eventName={},eventLogId={},payAmount={}",projectId,zlEvent.getEventName(),zlEvent.getDeviceId(),zlEvent.getEventName(),zlEvent.getLogId(),zlEvent.getCurrencyAmount());
        }catch (Exception e){
            log.error("[uploadConversion] upload conversion exception,zlEvent={}",zlEvent,e);
        }
    }

    @Override
    public void uploadPcConversion(MediaPcConversionUploadInfo uploadInfo, ZlinappeventDTO zlEvent) {

    }

    @Override
    public int platformNum(String os) {
        if("android".equals(os)){
            return PlatformEnum.ANDROID.getCode();
        }else if("ios".equals(os)){
            return PlatformEnum.IOS.getCode();
        }else{
            return PlatformEnum.UNKNOWN.getCode();
        }
    }
}
