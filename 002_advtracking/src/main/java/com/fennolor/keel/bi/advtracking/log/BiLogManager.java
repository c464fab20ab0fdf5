/*
 * Formats attribution and tracking events into pipe-separated text records and writes each one
 * through the "BILogger" logger; some event types also send the same text to a per-project Kafka
 * topic. Each public writer builds one record field by field in a StringBuilder. Values come from
 * a stored attribution entity (AttributionEntity or PcAttributionEntity) and, where one is passed,
 * from the incoming activation or in-app event DTO. Every record starts with event time, unix
 * time, timezone, a Snowflake log id and the log type code, so the type sits at index 4. init must
 * run before any writer, because each record asks the id generator it creates for a log id.
 */
package com.fennolor.keel.bi.advtracking.log;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.PcAttributionEntity;
import com.fennolor.keel.bi.advtracking.kafka.KafkaManager;
import com.fennolor.keel.bi.advtracking.kafka.TopicProducer;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.SnowflakeIdWorker;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.dto.UniqueDeviceDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton shared by all callers. It keeps no per-call state: each writer uses its own
 * local StringBuilder. The only instance state is the injected KafkaManager and the id generator
 * that init sets.
 */
@Service
public class BiLogManager {
    /**
     * Used only for error messages, such as a missing Kafka producer. BI records never go to this
     * logger.
     */
    private static final Logger log =  LoggerFactory.getLogger(BiLogManager.class);

    /**
     * Every BI record built in this class is emitted here by writeBiLog at INFO level. Where the
     * text ends up depends on how the logging configuration routes the logger name "BILogger".
     */
    private final Logger biLogger = LoggerFactory.getLogger("BILogger");
    /**
     * A separate named channel for click records. No writer in this class uses it; only
     * writeClickBiLog does.
     */
    private final Logger clickBiLogger = LoggerFactory.getLogger("ClickBILogger");

    /**
     * Supplies the Kafka producer for a project id. Records of the ad-event, new-device,
     * retargeting, no-track and device-id types are sent through it after they are logged.
     */
    @Autowired
    KafkaManager kafkaManager;
    /**
     * Not injected: it stays null until init runs. If any writer runs before init, getLogId throws
     * NullPointerException before anything is logged.
     */
    SnowflakeIdWorker idWorker;

    /**
     * Zero-based position of the log type in a record split on LOG_SEPARATOR. Each writer here
     * appends event_time, event_unix_time, event_timezone, logId and then the type code, so the
     * type lands at index 4.
     */
    public static final int BI_LOG_TYPE_INDEX = 4;
    /**
     * Field delimiter for every record. Values are appended as-is, so a value that contains '|'
     * shifts every later column for whoever splits the line.
     */
    public static final char LOG_SEPARATOR = '|';

    /**
     * Must be called once, before any record is written, with the configuration element that has
     * "datacenterId" and "workerId" children. It creates the SnowflakeIdWorker that getLogId draws
     * from.
     */
    public void init(Element biLog) {
        // elementTextTrim gives null for a missing child and trimmed text otherwise.
        // Long.parseLong then throws NumberFormatException on null, empty or non-numeric text, so
        // a bad configuration fails here and idWorker stays null.
        long dataCenterId = Long.parseLong(biLog.elementTextTrim("datacenterId"));
        long workerId = Long.parseLong(biLog.elementTextTrim("workerId"));

        // The two values are passed as (workerId, dataCenterId), the reverse of the order in which
        // they were read. Keep this order in step with the SnowflakeIdWorker constructor.
        idWorker = new SnowflakeIdWorker(workerId, dataCenterId);
    }

    /**
     * Single exit point to the BI log file for all twelve record writers in this class. Kafka
     * sending, where it happens, is done separately by the caller after this returns.
     */
    public void writeBiLog(String content) {
        biLogger.info(content);
    }

    /**
     * Writes pre-built click text to the click channel unchanged. No record is built here and
     * nothing is sent to Kafka.
     */
    public void writeClickBiLog(String content){
        clickBiLogger.info(content);
    }

    /**
     * Each call consumes one id from the Snowflake worker. Every writer calls it once per record,
     * so one ad event uses two ids: one for its own record and one for the device-id record that
     * follows.
     */
    public Long getLogId() {
        return idWorker.nextId();
    }

    /**
     * Builds the ADEVENT record for an ad-network attribution, writes it, and sends it to the
     * project's Kafka topic. It then calls writeBiLogAddeviceid with the entity's ids, which
     * writes and sends a second, ADDEVICEID record. All values come from the stored entity; no
     * request DTO is involved here.
     */
    public void writeBiLogAdevent(AttributionEntity attributionEntity) {
        // The record has 57 fields and 56 separators, and no trailing separator. Fields 1-14 are
        // time, ids and client data, 15-30 are ad/campaign data, 31-37 are device identifiers,
        // 38-41 are always empty, 42-47 are mid1-mid6, and 48-57 run from track id to media
        // category. The PcAttributionEntity overload keeps the same layout.
        StringBuilder logBuilder = new StringBuilder();

        // Install time and install timestamp serve as the event time, so this record is dated at
        // install, not at the moment it is logged.
        logBuilder.append(attributionEntity.getInstallTime()).append(LOG_SEPARATOR); //event_time
        logBuilder.append(attributionEntity.getInstallTs()).append(LOG_SEPARATOR);  //event_unix_time
        logBuilder.append(attributionEntity.getDeviceTimezone()).append(LOG_SEPARATOR);  //event_timezone
        // A fresh id from the Snowflake worker, distinct from the id that the following device-id
        // record receives.
        logBuilder.append(getLogId()).append(LOG_SEPARATOR); //logId
        logBuilder.append(LogTypeEnum.ADEVENT.getCode()).append(LOG_SEPARATOR); //log_type
        // The project id written here is also the key used to look up the Kafka producer below.
        logBuilder.append(attributionEntity.getPid()).append(LOG_SEPARATOR); //proj_id
        logBuilder.append(attributionEntity.getPlatform()).append(LOG_SEPARATOR); //platform
        logBuilder.append(attributionEntity.getAppKey()).append(LOG_SEPARATOR); //app_id
        logBuilder.append(attributionEntity.getOsVersion()).append(LOG_SEPARATOR); //os
        logBuilder.append(attributionEntity.getDeviceType()).append(LOG_SEPARATOR); //device_model
        logBuilder.append(attributionEntity.getDeviceId()).append(LOG_SEPARATOR); //device_id
        // Appended without a text check. If the value is null, StringBuilder writes the four
        // letters "null" into the field, whereas the guarded fields below stay empty.
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR);  //adid
        logBuilder.append(attributionEntity.getIp()).append(LOG_SEPARATOR);  //ip
        logBuilder.append(attributionEntity.getUa()).append(LOG_SEPARATOR);   //ua
        // Optional fields follow this pattern: the value is appended only when StringUtils.hasText
        // holds, meaning it is non-null and has a non-whitespace character. The separator is
        // appended outside the if, so an absent value still leaves an empty column and the column
        // count stays fixed.
        if (StringUtils.hasText(attributionEntity.getClickTime())){
            logBuilder.append(attributionEntity.getClickTime());  //click_time 可能为空
        }
        // This separator must stay outside the if. Moving it inside would drop a column whenever
        // click time is empty and shift every later field.
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getCountry()).append(LOG_SEPARATOR); //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR); //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());   //tracker_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        // Network name is appended unguarded, unlike campaign name and the fields after it.
        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR); //network_name
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name  可能为空
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());  //adgroup_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());  ////creative_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id()); //campaign_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id()); //adgroup_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id()); //creative_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        // Organisation id, keyword id and conversion type make up fields 26-28. The PC overload
        // leaves all three empty.
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);
        // Field 30 comes from getCsite here. The in-app writer fills the same position from
        // getSiteid instead.
        if (StringUtils.hasText(attributionEntity.getCsite())) {
            logBuilder.append(attributionEntity.getCsite());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);
        // Fields 31-37 hold idfa, idfv, caid1, caid2, imei, oaid and android id, taken from the
        // stored entity. The new-device, retargeting and no-track writers take them from the
        // request DTO instead.
        if (StringUtils.hasText(attributionEntity.getIdfa())) {
            logBuilder.append(attributionEntity.getIdfa());  //idfa
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getIdfv())) {
            logBuilder.append(attributionEntity.getIdfv());  //idfv
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCaid1())) {
            logBuilder.append(attributionEntity.getCaid1());  //caid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCaid2())) {
            logBuilder.append(attributionEntity.getCaid2());  //caid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getImei())) {
            logBuilder.append(attributionEntity.getImei());  //imei
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getOaid())) {
            logBuilder.append(attributionEntity.getOaid());  //oaid
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAndroidid())) {
            logBuilder.append(attributionEntity.getAndroidid());  //androidid
        }
        logBuilder.append(LOG_SEPARATOR);

        // Four fields (38-41) are written empty on purpose so the layout lines up with records
        // that carry a terminal id, user id, login channel and server id.
        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        // mid1 to mid6 occupy fields 42-47. Each is blank when it has no text.
        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());  //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());  //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());  //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());  //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());  //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());  //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        // Track id and track link name are fields 48-49. The in-app writers place them later,
        // after the six event fields.
        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        // Attribution type and device info are appended unguarded. If the getter returns null, the
        // column holds "null" rather than being empty.
        logBuilder.append(attributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(attributionEntity.getAttributionDeviceInfo()).append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        // Click log id is field 52. It is empty when the attribution did not come from a recorded
        // click.
        if (StringUtils.hasText(attributionEntity.getClickLogId())) {
            logBuilder.append(attributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The bi channel is taken as stored on the entity. The no-track and reinstall writers
        // compute it from the DTO through Util.getBiChannel.
        logBuilder.append(attributionEntity.getBiChannel()).append(LOG_SEPARATOR);  //bi渠道
        if (StringUtils.hasText(attributionEntity.getPhoto_id())) {
            logBuilder.append(attributionEntity.getPhoto_id());  //素材ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getElement_info())) {
            logBuilder.append(attributionEntity.getElement_info());  //元素信息
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_components_info())) {
            logBuilder.append(attributionEntity.getCreative_components_info());  //素材组件信息
        }
        logBuilder.append(LOG_SEPARATOR);
        //媒体分类
        if (StringUtils.hasText(attributionEntity.getMediaCategory())) {
            // Media category is the 57th and last field. No separator follows it, so a line split
            // on '|' yields exactly 57 parts.
            logBuilder.append(attributionEntity.getMediaCategory());
        }

        // The same string goes to both the log file and Kafka, so the two sinks carry identical
        // text.
        String content = logBuilder.toString();
        // The file write happens before the Kafka lookup. A missing producer therefore still
        // leaves the record in the BI log.
        writeBiLog(content);

        // Producers are looked up per project id. Entities from different projects go to their own
        // topics.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(attributionEntity.getPid());
        // A null producer is logged and skipped, not thrown. The method still goes on to write the
        // device-id record below, which does its own producer lookup.
        if(topicProducer==null){
            log.error("[writeBiLogAdevent] topic producer not exist,projectId={}",attributionEntity.getPid());
        }else{
            topicProducer.send(content);
        }

        /**
         * 把设备ID信息写入BI日志
         */
        writeBiLogAddeviceid(attributionEntity.getPid(),attributionEntity.getDeviceId(),attributionEntity.getDeviceTimezone(),attributionEntity.getPlatform(),
                attributionEntity.getChannel(),attributionEntity.getSubChan(),attributionEntity.getAdid(),attributionEntity.getOaid(),attributionEntity.getAndroidid(),
                attributionEntity.getIp(),attributionEntity.getIdfa(),attributionEntity.getCaid1(),attributionEntity.getCaid2(),attributionEntity.getIdfv(),attributionEntity.getInstallTs());
    }

    /**
     * self-attribution
     * @param pcAttributionEntity
     */
    public void writeBiLogAdevent(PcAttributionEntity pcAttributionEntity) {
        // Self-attribution variant with the same 57-field layout as the AttributionEntity
        // overload. Columns that PcAttributionEntity cannot fill are written as empty separators.
        // Its device-id call passes empty strings for oaid, androidId, idfa, caid1, caid2 and
        // idfv, so the follow-up record keeps only the click hash, IP and channel data.
        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append(pcAttributionEntity.getInstallTime()).append(LOG_SEPARATOR); //event_time
        logBuilder.append(pcAttributionEntity.getInstallTs()).append(LOG_SEPARATOR);  //event_unix_time
        logBuilder.append(pcAttributionEntity.getDeviceTimezone()).append(LOG_SEPARATOR);  //event_timezone
        // Each PC ad event also consumes two log ids: this one and the one taken in
        // writeBiLogAddeviceid.
        logBuilder.append(getLogId()).append(LOG_SEPARATOR); //logId
        logBuilder.append(LogTypeEnum.ADEVENT.getCode()).append(LOG_SEPARATOR); //log_type
        // The project id comes from getProjectId on this entity type, not getPid.
        logBuilder.append(pcAttributionEntity.getProjectId()).append(LOG_SEPARATOR); //proj_id
        logBuilder.append(pcAttributionEntity.getPlatform()).append(LOG_SEPARATOR); //platform
        logBuilder.append(pcAttributionEntity.getAppKey()).append(LOG_SEPARATOR); //app_id
        logBuilder.append(pcAttributionEntity.getOsVersion()).append(LOG_SEPARATOR); //os
        logBuilder.append(pcAttributionEntity.getDeviceType()).append(LOG_SEPARATOR); //device_model
        logBuilder.append(pcAttributionEntity.getDeviceId()).append(LOG_SEPARATOR); //device_id
        // The adid column carries the click id hash. The same value is passed as adid to the
        // device-id record.
        logBuilder.append(pcAttributionEntity.getClidMd5()).append(LOG_SEPARATOR);  //adid
        logBuilder.append(pcAttributionEntity.getIp()).append(LOG_SEPARATOR);  //ip
        logBuilder.append(pcAttributionEntity.getUa()).append(LOG_SEPARATOR);   //ua
        if (StringUtils.hasText(pcAttributionEntity.getClickTime())){
            logBuilder.append(pcAttributionEntity.getClickTime());  //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(pcAttributionEntity.getCountry()).append(LOG_SEPARATOR); //country
        logBuilder.append(pcAttributionEntity.getTracker()).append(LOG_SEPARATOR); //tracker_token
        if (StringUtils.hasText(pcAttributionEntity.getTrackername())) {
            logBuilder.append(pcAttributionEntity.getTrackername());   //tracker_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        //media_name优先取媒体名称，没有则取渠道主体名称
        if (StringUtils.hasText(pcAttributionEntity.getMediaName())) {
            // Field 19 prefers the media name and falls back to the network name. When both lack
            // text the column is left empty instead of holding "null".
            logBuilder.append(pcAttributionEntity.getMediaName());
        }
        else if (StringUtils.hasText(pcAttributionEntity.getNetworkname())){
            logBuilder.append(pcAttributionEntity.getNetworkname()); //network_name
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getCampaign_name())) {
            logBuilder.append(pcAttributionEntity.getCampaign_name());  //campaign_name  可能为空
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(pcAttributionEntity.getAdgroup_name())) {
            logBuilder.append(pcAttributionEntity.getAdgroup_name());  //adgroup_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getCreative_name())) {
            logBuilder.append(pcAttributionEntity.getCreative_name());  ////creative_name 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getCampaign_id())) {
            logBuilder.append(pcAttributionEntity.getCampaign_id()); //campaign_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getAdgroup_id())) {
            logBuilder.append(pcAttributionEntity.getAdgroup_id()); //adgroup_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getCreative_id())) {
            logBuilder.append(pcAttributionEntity.getCreative_id()); //creative_id 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        //组织ID
        logBuilder.append(LOG_SEPARATOR);
        //关键字ID
        logBuilder.append(LOG_SEPARATOR);

        //转化跟踪
        logBuilder.append(LOG_SEPARATOR);

        // Only the account id is filled among fields 26-30. Org id, keyword id and conversion type
        // before it, and csite after it, are bare separators.
        if (StringUtils.hasText(pcAttributionEntity.getAccount_id())) {
            logBuilder.append(pcAttributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);

        //csite
        logBuilder.append(LOG_SEPARATOR);
        //idfa
        logBuilder.append(LOG_SEPARATOR);
        //idfv
        logBuilder.append(LOG_SEPARATOR);
        //caid1
        logBuilder.append(LOG_SEPARATOR);
        //caid2
        logBuilder.append(LOG_SEPARATOR);
        //imei
        logBuilder.append(LOG_SEPARATOR);
        //oaid
        logBuilder.append(LOG_SEPARATOR);
        //androidid
        logBuilder.append(LOG_SEPARATOR);

        // Fields 38-47 (the four reserved slots and mid1-mid6) are all empty for self-attribution,
        // because the entity has no values for them.
        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        logBuilder.append(LOG_SEPARATOR); //mid1
        logBuilder.append(LOG_SEPARATOR); //mid2
        logBuilder.append(LOG_SEPARATOR); //mid3
        logBuilder.append(LOG_SEPARATOR); //mid4
        logBuilder.append(LOG_SEPARATOR); //mid5
        logBuilder.append(LOG_SEPARATOR); //mid6

        // Track id and name are filled when present. They are the only fields between 38 and 51
        // that this overload can set.
        if (StringUtils.hasText(pcAttributionEntity.getTrack_id())) {
            logBuilder.append(pcAttributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getTrack_name())) {
            logBuilder.append(pcAttributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        // Attribution type is unguarded (null prints as "null"). Device info, field 51, is always
        // left empty in this overload.
        logBuilder.append(pcAttributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        //模糊匹配标记的device_info
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getClickLogId())) {
            logBuilder.append(pcAttributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The stored bi channel is used as-is, the same as in the network-attribution overload.
        logBuilder.append(pcAttributionEntity.getBiChannel()).append(LOG_SEPARATOR);  //bi渠道
        //素材ID
        logBuilder.append(LOG_SEPARATOR);
        //元素信息
        logBuilder.append(LOG_SEPARATOR);
        //素材组件信息
        logBuilder.append(LOG_SEPARATOR);
        //媒体分类
        if (StringUtils.hasText(pcAttributionEntity.getMediaCategory())) {
            // Last field, with no separator after it, so the line still splits into 57 parts.
            logBuilder.append(pcAttributionEntity.getMediaCategory());
        }

        String content = logBuilder.toString();
        // The record is logged first, then sent to Kafka, then followed by the device-id record. A
        // missing producer only logs an error, and both later steps still run.
        writeBiLog(content);

        // The project id used for the producer matches the proj_id written in field 6 of this
        // record.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(pcAttributionEntity.getProjectId());
        if(topicProducer==null){
            log.error("[writeBiLogAdevent] topic producer not exist,projectId={}",pcAttributionEntity.getProjectId());
        }else{
            topicProducer.send(content);
        }

        /**
         * 把设备ID信息写入BI日志
         */
        writeBiLogAddeviceid(pcAttributionEntity.getProjectId(),pcAttributionEntity.getDeviceId(),pcAttributionEntity.getDeviceTimezone(),
                pcAttributionEntity.getPlatform(),pcAttributionEntity.getChannel(),pcAttributionEntity.getSubChan(),pcAttributionEntity.getClidMd5(),
                "","",pcAttributionEntity.getIp(),
                "","","","",pcAttributionEntity.getInstallTs());
    }

    /**
     * 广告new_device事件
     *
     * @param attributionEntity
     * @param steplogreportDTO
     */
    public void writeBiLogAdnewdevice(AttributionEntity attributionEntity, DeviceactiveDTO steplogreportDTO) {
        // Builds an ADNEWDEVICEID record when a device activates against an existing attribution,
        // and sends it to Kafka. The request DTO supplies time, device, IP and identifier data;
        // the stored entity supplies ad/campaign data. The record has 61 fields: 1-55 match the
        // ad-event layout, 56-58 hold the request's log id, server id and user id, and 59-61 hold
        // creative components, media category and reattribution seconds.
        StringBuilder logBuilder = new StringBuilder();

        // Receive time must be a numeric string that fits in an int. Integer.parseInt throws
        // NumberFormatException on null, on text, or on anything above 2147483647, and nothing is
        // logged in that case. The human-readable time is formatted in Constant.DEFAULT_TIMEZONE.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(steplogreportDTO.getReceiveTime()), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);  //event_time
        logBuilder.append(steplogreportDTO.getReceiveTime()).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        // The timezone column carries the device's timezone from the request. It can differ from
        // the default zone used to format field 1.
        logBuilder.append(steplogreportDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);    //logId  自增主键
        logBuilder.append(LogTypeEnum.ADNEWDEVICEID.getCode()).append(LOG_SEPARATOR);       //log_type
        logBuilder.append(steplogreportDTO.getProjectId()).append(LOG_SEPARATOR); //proj_id
        logBuilder.append(steplogreportDTO.getPlatform()).append(LOG_SEPARATOR); //platform
        // App key and adid come from the stored attribution, not the request, so they reflect the
        // original install.
        logBuilder.append(attributionEntity.getAppKey()).append(LOG_SEPARATOR); //app_id
        logBuilder.append(steplogreportDTO.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(steplogreportDTO.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        logBuilder.append(steplogreportDTO.getDeviceId()).append(LOG_SEPARATOR); //device_id
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR);         //adid
        // IP and user agent are those of the activation request, not of the original install or
        // click.
        logBuilder.append(steplogreportDTO.getClientIp()).append(LOG_SEPARATOR);   //ip
        logBuilder.append(steplogreportDTO.getUa()).append(LOG_SEPARATOR);        //ua
        if (StringUtils.hasText(attributionEntity.getClickTime())){
            logBuilder.append(attributionEntity.getClickTime());    //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        // The country is looked up from the request IP at write time, not taken from the entity's
        // stored country.
        logBuilder.append(IpUtil.getCountryCodeByIp(steplogreportDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR);          //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());  //tracker_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR);       //network_name渠道  应用宝/头条
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());  //adgroup_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());  //creative_name   可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id());  //campaign_id
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id());  //adgroup_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id());  //creative_id   可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCsite())) {
            logBuilder.append(attributionEntity.getCsite());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);
        // Device identifiers are appended from the DTO without hasText checks. A null value shows
        // up as "null" in its column.
        logBuilder.append(steplogreportDTO.getIdfa()).append(LOG_SEPARATOR);                 //idfa
        logBuilder.append(steplogreportDTO.getIdfv()).append(LOG_SEPARATOR);                 //idfv
        logBuilder.append(steplogreportDTO.getCaid1()).append(LOG_SEPARATOR);                //caid1
        logBuilder.append(steplogreportDTO.getCaid2()).append(LOG_SEPARATOR);                //caid2
        logBuilder.append(steplogreportDTO.getImei()).append(LOG_SEPARATOR);                 //imei
        logBuilder.append(steplogreportDTO.getOaid()).append(LOG_SEPARATOR);                 //oaid
        logBuilder.append(steplogreportDTO.getAndroidId()).append(LOG_SEPARATOR);            //androidid

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());  //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());  //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());  //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());  //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());  //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());  //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        // Fields 50-55 match the ad-event layout. After field 55 this record diverges by inserting
        // the user data before the components field.
        logBuilder.append(attributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(attributionEntity.getAttributionDeviceInfo()).append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        if (StringUtils.hasText(attributionEntity.getClickLogId())) {
            logBuilder.append(attributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getBiChannel()).append(LOG_SEPARATOR);  //bi渠道
        if (StringUtils.hasText(attributionEntity.getPhoto_id())) {
            logBuilder.append(attributionEntity.getPhoto_id());  //素材ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getElement_info())) {
            logBuilder.append(attributionEntity.getElement_info());  //元素信息
        }
        logBuilder.append(LOG_SEPARATOR);

        //增加用户数据
        logBuilder.append(steplogreportDTO.getLogId()).append(LOG_SEPARATOR);
        // Server id and user id (fields 57-58) follow the request's log id in field 56. A null
        // from any of the three shows as "null".
        logBuilder.append(steplogreportDTO.getServerId()).append(LOG_SEPARATOR);
        logBuilder.append(steplogreportDTO.getUserId()).append("");
        logBuilder.append(LOG_SEPARATOR);

        //增加组件信息
        if (StringUtils.hasText(attributionEntity.getCreative_components_info())) {
            // Creative components info lands at field 59 here, whereas ADEVENT records place it at
            // 56.
            logBuilder.append(attributionEntity.getCreative_components_info());  //素材组件信息
        }
        logBuilder.append(LOG_SEPARATOR);
        //媒体分类
        if (StringUtils.hasText(attributionEntity.getMediaCategory())) {
            // Media category is field 60. Its separator is appended on the next statement together
            // with the last value.
            logBuilder.append(attributionEntity.getMediaCategory());
        }
        //re-attribution
        logBuilder.append(LOG_SEPARATOR).append(Optional.ofNullable(attributionEntity.getReAttributionLostSeconds()).orElse(0));

        // The last field, 61, is the reattribution lost seconds, written as 0 when the entity
        // holds null. Unlike ADEVENT, this line therefore ends with a number rather than media
        // category.
        String content = logBuilder.toString();
        writeBiLog(content);

        // The same file-then-Kafka order as the other writers applies: a missing producer logs an
        // error and the record stays only in the file.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(attributionEntity.getPid());
        if(topicProducer==null){
            log.error("[writeBiLogAdevent] topic producer not exist,projectId={}",attributionEntity.getPid());
        }else{
            topicProducer.send(content);
        }
    }

    /**
     * 广告retargeting事件
     *
     * @param attributionEntity
     * @param steplogreportDTO
     */
    public void writeBiLogAdretargeting(AttributionEntity attributionEntity, DeviceactiveDTO steplogreportDTO) {
        // Builds the ADRETARGETING record with exactly the 61-field layout of
        // writeBiLogAdnewdevice. Only the log type code differs, so any column change made in one
        // should be mirrored in the other to keep both parseable by the same reader.
        StringBuilder logBuilder = new StringBuilder();

        // Receive time is parsed as an int and formatted in the default zone. Non-numeric or null
        // input throws before anything is logged.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(steplogreportDTO.getReceiveTime()), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);  //event_time
        logBuilder.append(steplogreportDTO.getReceiveTime()).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(steplogreportDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);            //logId  自增主键
        // This type code at index 4 is what separates these lines from ADNEWDEVICEID lines with
        // the same layout.
        logBuilder.append(LogTypeEnum.ADRETARGETING.getCode()).append(LOG_SEPARATOR);            //log_type
        logBuilder.append(steplogreportDTO.getProjectId()).append(LOG_SEPARATOR); //proj_id
        logBuilder.append(steplogreportDTO.getPlatform()).append(LOG_SEPARATOR); //platform
        logBuilder.append(attributionEntity.getAppKey()).append(LOG_SEPARATOR); //app_id
        logBuilder.append(steplogreportDTO.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(steplogreportDTO.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        logBuilder.append(steplogreportDTO.getDeviceId()).append(LOG_SEPARATOR); //device_id
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR); //adid
        logBuilder.append(steplogreportDTO.getClientIp()).append(LOG_SEPARATOR);   //ip
        logBuilder.append(steplogreportDTO.getUa()).append(LOG_SEPARATOR);        //ua
        if (StringUtils.hasText(attributionEntity.getClickTime())){
            logBuilder.append(attributionEntity.getClickTime());        //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(steplogreportDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR);       //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());  //tracker_name, 有些渠道可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR);       //network_name渠道  应用宝/头条
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());  //adgroup_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());  //creative_name 可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id());  //campaign_id
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id());  //adgroup_id   可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id());  //creative_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        //组织ID
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            // Org id, keyword id and conversion type are filled here when present. The PC
            // retargeting overload leaves all three empty.
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        //关键字ID
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        //转化跟踪
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);

        //csite渠道id
        if (StringUtils.hasText(attributionEntity.getCsite())) {
            logBuilder.append(attributionEntity.getCsite());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);

        // Device identifiers come unguarded from the activation request, so null values print as
        // "null".
        logBuilder.append(steplogreportDTO.getIdfa()).append(LOG_SEPARATOR);                 //idfa
        logBuilder.append(steplogreportDTO.getIdfv()).append(LOG_SEPARATOR);                 //idfv
        logBuilder.append(steplogreportDTO.getCaid1()).append(LOG_SEPARATOR);                //caid1
        logBuilder.append(steplogreportDTO.getCaid2()).append(LOG_SEPARATOR);                //caid2
        logBuilder.append(steplogreportDTO.getImei()).append(LOG_SEPARATOR);                 //imei
        logBuilder.append(steplogreportDTO.getOaid()).append(LOG_SEPARATOR);                 //oaid
        logBuilder.append(steplogreportDTO.getAndroidId()).append(LOG_SEPARATOR);            //androidid

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());  //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());  //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());  //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());  //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());  //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());  //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(attributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(attributionEntity.getAttributionDeviceInfo()).append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        if (StringUtils.hasText(attributionEntity.getClickLogId())) {
            logBuilder.append(attributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getBiChannel()).append(LOG_SEPARATOR);  //bi渠道
        if (StringUtils.hasText(attributionEntity.getPhoto_id())) {
            logBuilder.append(attributionEntity.getPhoto_id());  //素材ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getElement_info())) {
            logBuilder.append(attributionEntity.getElement_info());  //元素信息
        }
        logBuilder.append(LOG_SEPARATOR);

        //增加用户数据
        logBuilder.append(steplogreportDTO.getLogId()).append(LOG_SEPARATOR);
        // Fields 56-58 come from the request DTO's log id, server id and user id, not from this
        // class's own log id in field 4.
        logBuilder.append(steplogreportDTO.getServerId()).append(LOG_SEPARATOR);
        logBuilder.append(steplogreportDTO.getUserId()).append("");
        logBuilder.append(LOG_SEPARATOR);

        //素材组件信息
        if (StringUtils.hasText(attributionEntity.getCreative_components_info())) {
            logBuilder.append(attributionEntity.getCreative_components_info());  //素材组件信息
        }
        logBuilder.append(LOG_SEPARATOR);
        //媒体分类
        if (StringUtils.hasText(attributionEntity.getMediaCategory())) {
            logBuilder.append(attributionEntity.getMediaCategory());
        }
        //re-attribution
        logBuilder.append(LOG_SEPARATOR).append(Optional.ofNullable(attributionEntity.getReAttributionLostSeconds()).orElse(0));

        // The record ends with the reattribution seconds as field 61, with a null value replaced
        // by 0.
        String content = logBuilder.toString();
        writeBiLog(content);

        // Sent to the project's topic only when a producer exists. Otherwise an error is logged
        // and the file copy remains.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(attributionEntity.getPid());
        if(topicProducer==null){
            log.error("[writeBiLogAdevent] topic producer not exist,projectId={}",attributionEntity.getPid());
        }else{
            topicProducer.send(content);
        }
    }

    /**
     * self-attribution retargeting
     * @param pcAttributionEntity
     * @param zlEventDto
     */
    public void writeBiLogAdretargeting(PcAttributionEntity pcAttributionEntity, ZlinappeventDTO zlEventDto) {
        // Self-attribution retargeting record in the same 61-field layout as the AttributionEntity
        // overload. The event DTO supplies time, device and user data; the PC entity supplies app
        // key, click hash, tracker, media name, attribution type, click log id, bi channel and
        // reattribution seconds. All other columns are bare separators.
        StringBuilder logBuilder = new StringBuilder();

        // Receive time comes from the in-app event DTO and must parse as an int. The formatted
        // time uses the default zone, while field 3 holds the event's own timezone.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(zlEventDto.getReceiveTime()), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);  //event_time
        logBuilder.append(zlEventDto.getReceiveTime()).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(zlEventDto.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);            //logId  自增主键
        logBuilder.append(LogTypeEnum.ADRETARGETING.getCode()).append(LOG_SEPARATOR);            //log_type
        logBuilder.append(zlEventDto.getProjectId()).append(LOG_SEPARATOR); //proj_id
        logBuilder.append(zlEventDto.getPlatform()).append(LOG_SEPARATOR); //platform
        logBuilder.append(pcAttributionEntity.getAppKey()).append(LOG_SEPARATOR); //app_id
        logBuilder.append(zlEventDto.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(zlEventDto.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        logBuilder.append(zlEventDto.getDeviceId()).append(LOG_SEPARATOR); //device_id
        // The click id hash stands in the adid column, as in the other PC writers.
        logBuilder.append(pcAttributionEntity.getClidMd5()).append(LOG_SEPARATOR); //adid
        logBuilder.append(zlEventDto.getClientIp()).append(LOG_SEPARATOR);   //ip
        logBuilder.append(zlEventDto.getUa()).append(LOG_SEPARATOR);        //ua
        if (StringUtils.hasText(pcAttributionEntity.getClickTime())){
            logBuilder.append(pcAttributionEntity.getClickTime());        //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp())).append(LOG_SEPARATOR);           //country
        // Tracker token is unguarded (null prints as "null"). Tracker name, field 18, is always
        // empty here.
        logBuilder.append(pcAttributionEntity.getTracker()).append(LOG_SEPARATOR);       //tracker_token
        //tracker_name
        logBuilder.append(LOG_SEPARATOR);
        //媒体名称
        if (StringUtils.hasText(pcAttributionEntity.getMediaName())) {
            // Media name fills field 19 with no network-name fallback, unlike the PC ad-event
            // overload. It is empty when the name has no text.
            logBuilder.append(pcAttributionEntity.getMediaName());
        }
        logBuilder.append(LOG_SEPARATOR);
        //计划名称
        logBuilder.append(LOG_SEPARATOR);
        //广告名称
        logBuilder.append(LOG_SEPARATOR);
        //创意名称
        logBuilder.append(LOG_SEPARATOR);
        //计划id
        logBuilder.append(LOG_SEPARATOR);
        //广告id
        logBuilder.append(LOG_SEPARATOR);
        //创意id
        logBuilder.append(LOG_SEPARATOR);
        //组织ID
        logBuilder.append(LOG_SEPARATOR);
        //关键字ID
        logBuilder.append(LOG_SEPARATOR);
        //转化跟踪
        logBuilder.append(LOG_SEPARATOR);
        //账号ID
        logBuilder.append(LOG_SEPARATOR);
        //csite渠道id
        logBuilder.append(LOG_SEPARATOR);

        // These seven bare separators are fields 31-37, the idfa to android-id positions, which
        // this overload leaves empty.
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        logBuilder.append(LOG_SEPARATOR); //mid1
        logBuilder.append(LOG_SEPARATOR); //mid2
        logBuilder.append(LOG_SEPARATOR); //mid3
        logBuilder.append(LOG_SEPARATOR); //mid4
        logBuilder.append(LOG_SEPARATOR); //mid5
        logBuilder.append(LOG_SEPARATOR); //mid6

        logBuilder.append(LOG_SEPARATOR); //监测ID
        logBuilder.append(LOG_SEPARATOR); //监测链接名字

        // Attribution type is field 50. Device info (51) is empty, and click log id (52) is filled
        // only when it has text.
        logBuilder.append(pcAttributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        if (StringUtils.hasText(pcAttributionEntity.getClickLogId())) {
            logBuilder.append(pcAttributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The bi channel is stored on the entity. Fields 54-55, material id and element info,
        // follow as empty columns.
        logBuilder.append(pcAttributionEntity.getBiChannel()).append(LOG_SEPARATOR);  //bi渠道
        logBuilder.append(LOG_SEPARATOR);  //素材ID
        logBuilder.append(LOG_SEPARATOR);  //元素信息

        //增加用户数据
        logBuilder.append(zlEventDto.getLogId()).append(LOG_SEPARATOR);
        // Fields 56-58 hold the event's log id, server id and user id, matching the positions used
        // by the AttributionEntity overload.
        logBuilder.append(zlEventDto.getServerId()).append(LOG_SEPARATOR);
        logBuilder.append(zlEventDto.getUserId()).append("");
        logBuilder.append(LOG_SEPARATOR);

        //素材组件信息
        logBuilder.append(LOG_SEPARATOR);
        //媒体分类
        //re-attribution
        logBuilder.append(LOG_SEPARATOR).append(Optional.ofNullable(pcAttributionEntity.getReAttributionLostSeconds()).orElse(0));

        String content = logBuilder.toString();
        // Components (59) and media category (60) are empty. The line ends with the reattribution
        // seconds, or 0 when null, as field 61.
        writeBiLog(content);

        // Sent to the topic for the entity's project id, after the file write.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(pcAttributionEntity.getProjectId());
        if(topicProducer==null){
            log.error("[writeBiLogAdretargeting] topic producer not exist,projectId={}",pcAttributionEntity.getProjectId());
        }else{
            topicProducer.send(content);
        }
    }

    /**
     * 无追踪渠道事件_new_device
     *
     * @param attributionEntity
     * @param deviceactiveDTO
     */
    public void writeBiLogNoTrackNewdevice(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO) {
        // Builds the NOTRACKNEWDEVICE record, 55 fields long, and sends it to Kafka. Fields 1-52
        // follow the ad-event layout, with time, device and identifier data taken from the
        // activation request. It ends with the bi channel, the stored entity's device id and the
        // request's device id.
        String newDeviceId = deviceactiveDTO.getDeviceId();
        // Receive time must be an int-sized numeric string, because it is parsed for the formatted
        // time and also written raw in field 2.
        String receiveTime = deviceactiveDTO.getReceiveTime();
        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(receiveTime), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);   //event_time
        logBuilder.append(receiveTime).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(deviceactiveDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);                   //logId  自增主键
        logBuilder.append(LogTypeEnum.NOTRACKNEWDEVICE.getCode()).append(LOG_SEPARATOR);            //log_type
        logBuilder.append(deviceactiveDTO.getProjectId()).append(LOG_SEPARATOR);    //proj_id
        logBuilder.append(deviceactiveDTO.getPlatform()).append(LOG_SEPARATOR);     //platform
        // Unlike the new-device writer, the app key here comes from the request DTO rather than
        // from the entity.
        logBuilder.append(deviceactiveDTO.getAppKey()).append(LOG_SEPARATOR);        //app_id
        logBuilder.append(deviceactiveDTO.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(deviceactiveDTO.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        // Field 11 and the final field 55 both carry the request's device id. Field 54 carries the
        // entity's device id, which lets a reader relate the two ids.
        logBuilder.append(deviceactiveDTO.getDeviceId()).append(LOG_SEPARATOR);     //device_id
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR);         //adid
        logBuilder.append(deviceactiveDTO.getClientIp()).append(LOG_SEPARATOR);     //ip
        logBuilder.append(deviceactiveDTO.getUa()).append(LOG_SEPARATOR);           //ua
        if (StringUtils.hasText(attributionEntity.getClickTime())) {
            logBuilder.append(attributionEntity.getClickTime());    //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR);            //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());      //tracker_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR); //network_name
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());      //adgroup_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());      //creative_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id());        //campaign_id
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id());         //adgroup_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id());        //creative_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCsite())) {
            logBuilder.append(attributionEntity.getCsite());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(deviceactiveDTO.getIdfa()).append(LOG_SEPARATOR);  //idfa
        logBuilder.append(deviceactiveDTO.getIdfv()).append(LOG_SEPARATOR);  //idfv
        logBuilder.append(deviceactiveDTO.getCaid1()).append(LOG_SEPARATOR); //caid1
        logBuilder.append(deviceactiveDTO.getCaid2()).append(LOG_SEPARATOR); //caid2
        logBuilder.append(deviceactiveDTO.getImei()).append(LOG_SEPARATOR);  //imei
        logBuilder.append(deviceactiveDTO.getOaid()).append(LOG_SEPARATOR);  //oaid
        logBuilder.append(deviceactiveDTO.getAndroidId()).append(LOG_SEPARATOR); //androidid

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());      //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());      //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());      //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());      //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());      //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());      //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(attributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(attributionEntity.getAttributionDeviceInfo()).append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        if (StringUtils.hasText(attributionEntity.getClickLogId())) {
            logBuilder.append(attributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The bi channel is computed from the request's platform, channel and sub-channel through
        // Util.getBiChannel, not read from the entity.
        logBuilder.append(Util.getBiChannel(deviceactiveDTO.getPlatform(),deviceactiveDTO.getChannel(),deviceactiveDTO.getSubChan())).append(LOG_SEPARATOR); //bi渠道
        // First-level device id, the id stored on the matched attribution, is field 54.
        logBuilder.append(attributionEntity.getDeviceId()).append(LOG_SEPARATOR); //first_level_device_id
        // No separator follows the final device id, so the line splits into exactly 55 parts.
        logBuilder.append(newDeviceId); //device_id

        String content = logBuilder.toString();
        writeBiLog(content);

        // Logged to the file first, then sent to Kafka when the project has a producer. Otherwise
        // only an error is logged.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(attributionEntity.getPid());
        if(topicProducer==null){
            log.error("[writeBiLogNoTrackNewdevice] topic producer not exist,projectId={}",attributionEntity.getPid());
        }else{
            topicProducer.send(content);
        }
    }


    /**
     * 维护BI日志日志
     *
     * @param attributionEntity
     * @param zlinappeventDTO
     */
    public void writeBiLogInAppEvent(AttributionEntity attributionEntity, ZlinappeventDTO zlinappeventDTO) {
        // Builds the INAPPEVENT record, 56 fields long, and writes it only to the BI log file;
        // nothing is sent to Kafka. Fields 1-47 follow the ad-event layout, with the event request
        // supplying time, device and identifier values. Fields 48-53 hold the event name, value,
        // user id, transaction id, amount and currency type, then come track id, track name and bi
        // channel.
        StringBuilder logBuilder = new StringBuilder();

        // Receive time must parse as an int. The formatted time uses the default zone, unlike the
        // PC overload, which formats in the event's own timezone.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(zlinappeventDTO.getReceiveTime()), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);  //event_time
        logBuilder.append(zlinappeventDTO.getReceiveTime()).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(zlinappeventDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);            //logId  自增主键
        logBuilder.append(LogTypeEnum.INAPPEVENT.getCode()).append(LOG_SEPARATOR);         //log_type
        logBuilder.append(zlinappeventDTO.getProjectId()).append(LOG_SEPARATOR);           //proj_id
        logBuilder.append(zlinappeventDTO.getPlatform()).append(LOG_SEPARATOR);            //platform
        logBuilder.append(attributionEntity.getAppKey()).append(LOG_SEPARATOR);           //app_id
        logBuilder.append(zlinappeventDTO.getDeviceSystem()).append(LOG_SEPARATOR);        //os
        logBuilder.append(zlinappeventDTO.getDeviceModel()).append(LOG_SEPARATOR);         //device_model
        logBuilder.append(zlinappeventDTO.getDeviceId()).append(LOG_SEPARATOR);            //device_id
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR);             //adid
        logBuilder.append(zlinappeventDTO.getClientIp()).append(LOG_SEPARATOR);            //ip
        logBuilder.append(zlinappeventDTO.getUa()).append(LOG_SEPARATOR);                  //ua
        if (StringUtils.hasText(attributionEntity.getClickTime())) {
            logBuilder.append(attributionEntity.getClickTime());               //click_time   可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(zlinappeventDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR);           //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());   //tracker_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR);    //network_name
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());   //adgroup_name    可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());   //creative_name    可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id());    //campaign_id
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id());     //adgroup_id     可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id());      //creative_id     可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);
        // Field 30 is read from getSiteid here, while the ad-event, new-device and reinstall
        // writers read the same position from getCsite.
        if (StringUtils.hasText(attributionEntity.getSiteid())) {
            logBuilder.append(attributionEntity.getSiteid());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(zlinappeventDTO.getIdfa()).append(LOG_SEPARATOR);               //idfa
        logBuilder.append(zlinappeventDTO.getIdfv()).append(LOG_SEPARATOR);               //idfv
        logBuilder.append(zlinappeventDTO.getCaid1()).append(LOG_SEPARATOR);              //caid1
        logBuilder.append(zlinappeventDTO.getCaid2()).append(LOG_SEPARATOR);              //caid2
        logBuilder.append(zlinappeventDTO.getImei()).append(LOG_SEPARATOR);                //imei
        logBuilder.append(zlinappeventDTO.getOaid()).append(LOG_SEPARATOR);               //oaid
        logBuilder.append(zlinappeventDTO.getAndroidId()).append(LOG_SEPARATOR);          //androidid

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());    //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());    //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());    //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());    //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());    //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());    //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        // These six event fields are appended unguarded. A null event value or currency prints as
        // "null" rather than leaving the column empty.
        logBuilder.append(zlinappeventDTO.getEventName()).append(LOG_SEPARATOR);                     //event_name
        logBuilder.append(zlinappeventDTO.getEventValue()).append(LOG_SEPARATOR);                    //event_value
        logBuilder.append(zlinappeventDTO.getUserId()).append(LOG_SEPARATOR);                      //game_uid
        logBuilder.append(zlinappeventDTO.getTransactionId()).append(LOG_SEPARATOR);               //game_orderid
        logBuilder.append(zlinappeventDTO.getCurrencyAmount()).append(LOG_SEPARATOR);                   //currency_amount
        logBuilder.append(zlinappeventDTO.getCurrencyType()).append(LOG_SEPARATOR);               //currency_type
        // Track id and name come after the event fields here (54-55), not at 48-49 as in ADEVENT
        // records.
        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        // The bi channel is the last field, with no separator after it, giving 56 parts when
        // split.
        logBuilder.append(attributionEntity.getBiChannel());  //bi渠道

        // File only: unlike the attribution writers, this method does no Kafka lookup.
        writeBiLog(logBuilder.toString());
    }


    /**
     * 维护BI日志日志
     * self-attribution
     * @param pcAttributionEntity
     * @param zlinappeventDTO
     */
    public void writeBiLogInAppEvent(PcAttributionEntity pcAttributionEntity, ZlinappeventDTO zlinappeventDTO) {
        // Self-attribution in-app record with the same 56-field layout as the AttributionEntity
        // overload. Only time, device, IP, event data, app key, click hash, click time, tracker
        // and media are filled; the other positions are bare separators. It is written to the file
        // only.
        StringBuilder logBuilder = new StringBuilder();

        // Event time is formatted in the event's own timezone (getDTimezone), whereas the
        // AttributionEntity overload formats it in Constant.DEFAULT_TIMEZONE.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(zlinappeventDTO.getReceiveTime()), zlinappeventDTO.getDTimezone(), DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);  //event_time
        logBuilder.append(zlinappeventDTO.getReceiveTime()).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(zlinappeventDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);            //logId  自增主键
        logBuilder.append(LogTypeEnum.INAPPEVENT.getCode()).append(LOG_SEPARATOR);         //log_type
        logBuilder.append(zlinappeventDTO.getProjectId()).append(LOG_SEPARATOR);           //proj_id
        logBuilder.append(zlinappeventDTO.getPlatform()).append(LOG_SEPARATOR);            //platform
        // App key, click hash and tracker are guarded by hasText here, so missing values leave
        // empty columns instead of "null".
        if (StringUtils.hasText(pcAttributionEntity.getAppKey())) {
            logBuilder.append(pcAttributionEntity.getAppKey());      //app_id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(zlinappeventDTO.getDeviceSystem()).append(LOG_SEPARATOR);        //os
        logBuilder.append(zlinappeventDTO.getDeviceModel()).append(LOG_SEPARATOR);         //device_model
        logBuilder.append(zlinappeventDTO.getDeviceId()).append(LOG_SEPARATOR);            //device_id
        if (StringUtils.hasText(pcAttributionEntity.getClidMd5())) {
            logBuilder.append(pcAttributionEntity.getClidMd5());      //adid
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(zlinappeventDTO.getClientIp()).append(LOG_SEPARATOR);            //ip
        logBuilder.append(zlinappeventDTO.getUa()).append(LOG_SEPARATOR);                  //ua
        if (StringUtils.hasText(pcAttributionEntity.getClickTime())) {
            logBuilder.append(pcAttributionEntity.getClickTime());               //click_time   可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(zlinappeventDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        // Tracker token fills field 17. Field 18, tracker name, follows as an always-empty column.
        if (StringUtils.hasText(pcAttributionEntity.getTracker())) {
            logBuilder.append(pcAttributionEntity.getTracker());         //tracker_token
        }
        logBuilder.append(LOG_SEPARATOR);
        //tracker_name
        logBuilder.append(LOG_SEPARATOR);

        //media_name
        if (StringUtils.hasText(pcAttributionEntity.getMediaName())) {
            // Field 19 uses the media name when it has text and otherwise falls back to getMedia
            // without a text check.
            logBuilder.append(pcAttributionEntity.getMediaName());
        }
        else {
            logBuilder.append(pcAttributionEntity.getMedia());
        }
        logBuilder.append(LOG_SEPARATOR);

        //campaign_name
        logBuilder.append(LOG_SEPARATOR);
        //adgroup_name
        logBuilder.append(LOG_SEPARATOR);
        //creative_name
        logBuilder.append(LOG_SEPARATOR);
        //campaign_id
        logBuilder.append(LOG_SEPARATOR);
        //adgroup_id
        logBuilder.append(LOG_SEPARATOR);
        //creative_id
        logBuilder.append(LOG_SEPARATOR);
        //组织ID
        logBuilder.append(LOG_SEPARATOR);
        //关键字ID
        logBuilder.append(LOG_SEPARATOR);
        //转化跟踪
        logBuilder.append(LOG_SEPARATOR);
        //账号ID
        logBuilder.append(LOG_SEPARATOR);
        //渠道id
        logBuilder.append(LOG_SEPARATOR);

        //idfa
        logBuilder.append(LOG_SEPARATOR);

        //idfv
        logBuilder.append(LOG_SEPARATOR);

        //caid1
        logBuilder.append(LOG_SEPARATOR);

        //caid2
        logBuilder.append(LOG_SEPARATOR);

        //imei
        logBuilder.append(LOG_SEPARATOR);

        //oaid
        logBuilder.append(LOG_SEPARATOR);

        //and_id
        logBuilder.append(LOG_SEPARATOR);

        // Fields 38-41 are the four reserved empty slots shared by all attribution-style layouts.
        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        //mid
        logBuilder.append(LOG_SEPARATOR);
        // Together with the separator above, these six separators are fields 42-47, the mid1-mid6
        // positions.
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);

        // Event data fills fields 48-53, in the same order as in the AttributionEntity overload.
        logBuilder.append(zlinappeventDTO.getEventName()).append(LOG_SEPARATOR);                     //event_name
        logBuilder.append(zlinappeventDTO.getEventValue()).append(LOG_SEPARATOR);                    //event_value
        logBuilder.append(zlinappeventDTO.getUserId()).append(LOG_SEPARATOR);                      //game_uid
        logBuilder.append(zlinappeventDTO.getTransactionId()).append(LOG_SEPARATOR);               //game_orderid
        logBuilder.append(zlinappeventDTO.getCurrencyAmount()).append(LOG_SEPARATOR);                   //currency_amount
        logBuilder.append(zlinappeventDTO.getCurrencyType()).append(LOG_SEPARATOR);               //currency_type

        //监测ID
        logBuilder.append(LOG_SEPARATOR);
        //监测链接名字
        logBuilder.append(LOG_SEPARATOR);
        // The bi channel is derived from the event's platform, channel and sub-channel, and it is
        // the final field with no trailing separator.
        logBuilder.append(Util.getBiChannel(zlinappeventDTO.getPlatform(), zlinappeventDTO.getChannel(), zlinappeventDTO.getSubChan()));  //bi渠道

        // File only; no Kafka send for this record type.
        writeBiLog(logBuilder.toString());
    }

    /**
     * 把设备ID信息写入BI日志并发送到kafka
     *
     * @param projectId
     * @param deviceId
     * @param dTimezone 时区
     * @param platform  平台
     * @param channel   渠道
     * @param subChan
     * @param adid
     * @param oaid
     * @param androidId
     * @param clientIp
     * @param idfa
     * @param caid1
     * @param caid2
     * @param idfv
     * @param eventTime
     */
    public void writeBiLogAddeviceid(String projectId, String deviceId, String dTimezone, Integer platform, String channel, String subChan, String adid, String oaid, String androidId, String clientIp, String idfa, String caid1,String caid2,String idfv, Integer eventTime) {
        // Builds the ADDEVICEID record that ties a device id to its identifiers, writes it, and
        // sends it to the project's topic. Twelve common fields (up to adid) are followed by
        // platform-specific columns. The iOS branch fills caid1/caid2 JSON, idfa and idfv. The
        // Android branch fills oaid JSON and android id. Harmony and other platforms fill fewer.
        // Every branch yields 22 fields when the line is split on '|'.
        StringBuilder logBuilder = new StringBuilder();

        // Time is formatted in the timezone passed in, not in the default zone. Callers pass the
        // entity's install timestamp and device timezone.
        logBuilder.append(DateUtil.zoneFormat(eventTime, dTimezone, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);     //event_time
        logBuilder.append(eventTime).append(LOG_SEPARATOR);     //event_unix_time
        logBuilder.append(dTimezone).append(LOG_SEPARATOR);   //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);    //logId
        // The device-id type code at index 4 is what separates this 22-field record from the
        // longer ad-event record written just before it.
        logBuilder.append(LogTypeEnum.ADDEVICEID.getCode()).append(LOG_SEPARATOR);   //logType 设备信息类型
        logBuilder.append(projectId).append(LOG_SEPARATOR);    //ProjectId
        // Platform is written as its Integer value. A null platform prints "null" and also matches
        // none of the branches below.
        logBuilder.append(platform).append(LOG_SEPARATOR);  //应用type
        logBuilder.append(channel).append(LOG_SEPARATOR);
        logBuilder.append(subChan).append(LOG_SEPARATOR);
        logBuilder.append(deviceId).append(LOG_SEPARATOR); //第一级别设备id 这里就是device_id
        // The association level is always written as 0 by this method.
        logBuilder.append(0).append(LOG_SEPARATOR); //关联级别
        logBuilder.append(adid).append(LOG_SEPARATOR); //adid
        // The extra column stays empty unless the branch finds identifiers to put in the map.
        String extra = "";
        Map<String, String> extraMap = new HashMap<>();
        // iOS branch: caid1 and caid2 go into the map only when they have text. For example, caid1
        // "a" with an empty caid2 gives a one-entry map serialized by JsonUtil.objectToJson; with
        // both empty, extra stays "".
        if(PlatformEnum.IOS.getCode().equals(platform)){
            if (StringUtils.hasText(caid1)){
                extraMap.put("caid1",caid1);
            }
            if (StringUtils.hasText(caid2)){
                extraMap.put("caid2",caid2);
            }
            // The map is serialized only when it is non-empty, so an iOS device without caids gets
            // an empty column rather than an empty JSON object.
            if (!extraMap.isEmpty()){
                extra = JsonUtil.objectToJson(extraMap);  //可能没有值
            }
            // After the 12 common fields, the iOS branch appends 9 separators and then idfv,
            // giving 21 separators and 22 fields.
            logBuilder.append(extra).append(LOG_SEPARATOR); //可能为空 ios里面放caid2 caid1
            logBuilder.append(LOG_SEPARATOR); //androidId
            logBuilder.append(LOG_SEPARATOR); //imei
            logBuilder.append(clientIp).append(LOG_SEPARATOR); //clientIp
            // The event time is written twice in a row, in fields 17 and 18. The other branches do
            // the same.
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(LOG_SEPARATOR); //client_ip_new
            logBuilder.append(LOG_SEPARATOR); //rate
            logBuilder.append(idfa).append(LOG_SEPARATOR); //idfa
            // idfv ends the line with no separator. Fields 21-22 are idfa and idfv only on iOS;
            // the other branches leave them empty.
            logBuilder.append(idfv);
        }else if(PlatformEnum.ANDROID.getCode().equals(platform)){
            if (StringUtils.hasText(oaid)){
                extraMap.put("oaid",oaid);
                extra = JsonUtil.objectToJson(extraMap);  //可能没有值
            }
            logBuilder.append(extra).append(LOG_SEPARATOR); //android放oaid
            logBuilder.append(LOG_SEPARATOR); //caid1
            logBuilder.append(LOG_SEPARATOR); //caid2
            logBuilder.append(clientIp).append(LOG_SEPARATOR); //clientIp
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            // Only the Android branch fills field 19 with android id. The Harmony and fallback
            // branches leave it empty.
            logBuilder.append(androidId).append(LOG_SEPARATOR); //androidId
            logBuilder.append(LOG_SEPARATOR); //imei
            logBuilder.append(LOG_SEPARATOR); //client_ip_new
        }
        else if(PlatformEnum.HARMONY.getCode().equals(platform)){
            // Harmony branch: same oaid handling and column layout as Android, except that android
            // id is left empty.
            if (StringUtils.hasText(oaid)){
                extraMap.put("oaid",oaid);
                extra = JsonUtil.objectToJson(extraMap);  //可能没有值
            }
            logBuilder.append(extra).append(LOG_SEPARATOR); //android放oaid
            logBuilder.append(LOG_SEPARATOR); //caid1
            logBuilder.append(LOG_SEPARATOR); //caid2
            logBuilder.append(clientIp).append(LOG_SEPARATOR); //clientIp
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(LOG_SEPARATOR); //androidId
            logBuilder.append(LOG_SEPARATOR); //imei
            logBuilder.append(LOG_SEPARATOR); //client_ip_new
        }
        else{
            // Any other platform value, including null, gets an empty extra column and only IP and
            // the two event times filled.
            logBuilder.append(LOG_SEPARATOR); //extra
            logBuilder.append(LOG_SEPARATOR); //caid1
            logBuilder.append(LOG_SEPARATOR); //caid2
            logBuilder.append(clientIp).append(LOG_SEPARATOR); //clientIp
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(eventTime).append(LOG_SEPARATOR);
            logBuilder.append(LOG_SEPARATOR); //androidId
            logBuilder.append(LOG_SEPARATOR); //imei
            logBuilder.append(LOG_SEPARATOR); //client_ip_new
        }
        // Logged before the Kafka send, as in the other writers, so a missing producer still
        // leaves the record in the file.
        String content = logBuilder.toString();
        writeBiLog(content);

        // Looks up the producer by the projectId argument. Ad-event callers pass their own project
        // id, so both records reach the same topic.
        TopicProducer topicProducer = kafkaManager.getKafkaTopicProducerByProjectId(projectId);
        if(topicProducer==null){
            log.error("[writeBiLogAddeviceid] topic producer not exist,projectId={}",projectId);
        }else{
            topicProducer.send(content);
        }
    }

    /**
     * 记录ReInstall事件日志
     */
    public void writeBiLogReInstall(AttributionEntity attributionEntity, DeviceactiveDTO deviceactiveDTO) {
        // Builds the REINSTALL record in the same 55-field layout as writeBiLogNoTrackNewdevice,
        // and writes it only to the BI log file. Time, device, identifiers and bi channel come
        // from the activation request; ad/campaign data and the first-level device id come from
        // the stored attribution.
        String newDeviceId = deviceactiveDTO.getDeviceId();
        String receiveTime = deviceactiveDTO.getReceiveTime();
        StringBuilder logBuilder = new StringBuilder();

        // Receive time must be an int-sized numeric string. A NumberFormatException here aborts
        // the write.
        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(receiveTime), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);   //event_time
        logBuilder.append(receiveTime).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        logBuilder.append(deviceactiveDTO.getDTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);                   //logId  自增主键
        logBuilder.append(LogTypeEnum.REINSTALL.getCode()).append(LOG_SEPARATOR);            //log_type
        logBuilder.append(deviceactiveDTO.getProjectId()).append(LOG_SEPARATOR);    //proj_id
        logBuilder.append(deviceactiveDTO.getPlatform()).append(LOG_SEPARATOR);     //platform
        logBuilder.append(deviceactiveDTO.getAppKey()).append(LOG_SEPARATOR);        //app_id
        logBuilder.append(deviceactiveDTO.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(deviceactiveDTO.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        logBuilder.append(deviceactiveDTO.getDeviceId()).append(LOG_SEPARATOR);     //device_id
        logBuilder.append(attributionEntity.getAdid()).append(LOG_SEPARATOR);         //adid
        logBuilder.append(deviceactiveDTO.getClientIp()).append(LOG_SEPARATOR);     //ip
        logBuilder.append(deviceactiveDTO.getUa()).append(LOG_SEPARATOR);           //ua
        if (StringUtils.hasText(attributionEntity.getClickTime())) {
            logBuilder.append(attributionEntity.getClickTime());    //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(attributionEntity.getTracker()).append(LOG_SEPARATOR);            //tracker_token
        if (StringUtils.hasText(attributionEntity.getTrackername())) {
            logBuilder.append(attributionEntity.getTrackername());  //tracker_name, 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(attributionEntity.getNetworkname()).append(LOG_SEPARATOR); //network_name
        if (StringUtils.hasText(attributionEntity.getCampaign_name())) {
            logBuilder.append(attributionEntity.getCampaign_name());  //campaign_name
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getAdgroup_name())) {
            logBuilder.append(attributionEntity.getAdgroup_name());      //adgroup_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_name())) {
            logBuilder.append(attributionEntity.getCreative_name());      //creative_name  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCampaign_id())) {
            logBuilder.append(attributionEntity.getCampaign_id());        //campaign_id
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAdgroup_id())) {
            logBuilder.append(attributionEntity.getAdgroup_id());         //adgroup_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCreative_id())) {
            logBuilder.append(attributionEntity.getCreative_id());        //creative_id  可能没有
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getOrgId())) {
            logBuilder.append(attributionEntity.getOrgId()); //组织ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getKeywordId())) {
            logBuilder.append(attributionEntity.getKeywordId());  //关键字ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getConversionType())) {
            logBuilder.append(attributionEntity.getConversionType());  //转化跟踪
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getAccount_id())) {
            logBuilder.append(attributionEntity.getAccount_id());  //账号ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getCsite())) {
            logBuilder.append(attributionEntity.getCsite());  //渠道id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(deviceactiveDTO.getIdfa()).append(LOG_SEPARATOR);  //idfa
        logBuilder.append(deviceactiveDTO.getIdfv()).append(LOG_SEPARATOR);  //idfv
        logBuilder.append(deviceactiveDTO.getCaid1()).append(LOG_SEPARATOR); //caid1
        logBuilder.append(deviceactiveDTO.getCaid2()).append(LOG_SEPARATOR); //caid2
        logBuilder.append(deviceactiveDTO.getImei()).append(LOG_SEPARATOR);  //imei
        logBuilder.append(deviceactiveDTO.getOaid()).append(LOG_SEPARATOR);  //oaid
        logBuilder.append(deviceactiveDTO.getAndroidId()).append(LOG_SEPARATOR); //androidid

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        if (StringUtils.hasText(attributionEntity.getMid1())) {
            logBuilder.append(attributionEntity.getMid1());      //mid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid2())) {
            logBuilder.append(attributionEntity.getMid2());      //mid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid3())) {
            logBuilder.append(attributionEntity.getMid3());      //mid3
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid4())) {
            logBuilder.append(attributionEntity.getMid4());      //mid4
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid5())) {
            logBuilder.append(attributionEntity.getMid5());      //mid5
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getMid6())) {
            logBuilder.append(attributionEntity.getMid6());      //mid6
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(attributionEntity.getTrack_id())) {
            logBuilder.append(attributionEntity.getTrack_id());  //监测ID
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(attributionEntity.getTrack_name())) {
            logBuilder.append(attributionEntity.getTrack_name());  //监测链接名字
        }
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(attributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        logBuilder.append(attributionEntity.getAttributionDeviceInfo()).append(LOG_SEPARATOR);  //模糊匹配标记的device_info
        if (StringUtils.hasText(attributionEntity.getClickLogId())) {
            logBuilder.append(attributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The bi channel is computed from the request's channel data, as in the no-track writer.
        logBuilder.append(Util.getBiChannel(deviceactiveDTO.getPlatform(),deviceactiveDTO.getChannel(),deviceactiveDTO.getSubChan())).append(LOG_SEPARATOR); //bi渠道
        // Field 54 is the stored attribution's device id, and field 55 is the reinstalling
        // request's device id.
        logBuilder.append(attributionEntity.getDeviceId()).append(LOG_SEPARATOR); //first_level_device_id
        logBuilder.append(newDeviceId); //device_id

        // File only; no Kafka send is made for reinstall records.
        writeBiLog(logBuilder.toString());
    }


    /**
     * 记录ReInstall事件日志2
     */
    public void writeBiLogReInstall(PcAttributionEntity pcAttributionEntity, ZlinappeventDTO zlEventDto) {
        // Self-attribution reinstall record in the 55-field reinstall layout. Only time, device,
        // IP, click hash, click time, tracker, media name, attribution type, click log id, bi
        // channel and the two device ids are filled. It is written to the file only.
        String newDeviceId = zlEventDto.getDeviceId();
        String receiveTime = zlEventDto.getReceiveTime();
        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append(DateUtil.zoneFormat(Integer.parseInt(receiveTime), Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);   //event_time
        logBuilder.append(receiveTime).append(LOG_SEPARATOR); //event_unix_time为接收激活的时间戳
        // Unlike the other event writers, the timezone column comes from the stored entity's
        // device timezone, not from the event request.
        logBuilder.append(pcAttributionEntity.getDeviceTimezone()).append(LOG_SEPARATOR); //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);  //logId  自增主键
        logBuilder.append(LogTypeEnum.REINSTALL.getCode()).append(LOG_SEPARATOR);            //log_type
        logBuilder.append(zlEventDto.getProjectId()).append(LOG_SEPARATOR);    //proj_id
        logBuilder.append(zlEventDto.getPlatform()).append(LOG_SEPARATOR);     //platform
        // The app id column comes from the event's getAdAppid rather than from the entity's app
        // key.
        logBuilder.append(zlEventDto.getAdAppid()).append(LOG_SEPARATOR);        //app_id
        logBuilder.append(zlEventDto.getDeviceSystem()).append(LOG_SEPARATOR); //os
        logBuilder.append(zlEventDto.getDeviceModel()).append(LOG_SEPARATOR);  //device_model
        logBuilder.append(zlEventDto.getDeviceId()).append(LOG_SEPARATOR);     //device_id
        logBuilder.append(pcAttributionEntity.getClidMd5()).append(LOG_SEPARATOR);         //adid
        logBuilder.append(zlEventDto.getClientIp()).append(LOG_SEPARATOR);     //ip
        logBuilder.append(zlEventDto.getUa()).append(LOG_SEPARATOR);           //ua
        if (StringUtils.hasText(pcAttributionEntity.getClickTime())) {
            logBuilder.append(pcAttributionEntity.getClickTime());    //click_time 可能为空
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(IpUtil.getCountryCodeByIp(zlEventDto.getClientIp())).append(LOG_SEPARATOR);           //country
        logBuilder.append(pcAttributionEntity.getTracker()).append(LOG_SEPARATOR);            //tracker_token
        //tracker_name
        logBuilder.append(LOG_SEPARATOR);
        //media_name
        if (StringUtils.hasText(pcAttributionEntity.getMediaName())) {
            // Media name fills field 19 with no fallback. It stays empty when it has no text.
            logBuilder.append(pcAttributionEntity.getMediaName());
        }
        logBuilder.append(LOG_SEPARATOR);

        //campaign_name
        logBuilder.append(LOG_SEPARATOR);
        //adgroup_name
        logBuilder.append(LOG_SEPARATOR);
        //creative_name
        logBuilder.append(LOG_SEPARATOR);
        //campaign_id
        logBuilder.append(LOG_SEPARATOR);
        //adgroup_id
        logBuilder.append(LOG_SEPARATOR);
        //creative_id
        logBuilder.append(LOG_SEPARATOR);
        //组织ID
        logBuilder.append(LOG_SEPARATOR);
        //关键字ID
        logBuilder.append(LOG_SEPARATOR);
        //转化跟踪
        logBuilder.append(LOG_SEPARATOR);
        //账号ID
        logBuilder.append(LOG_SEPARATOR);
        //渠道id
        logBuilder.append(LOG_SEPARATOR);

        //idfa
        logBuilder.append(LOG_SEPARATOR);
        //idfv
        logBuilder.append(LOG_SEPARATOR);
        //caid1
        logBuilder.append(LOG_SEPARATOR);
        //caid2
        logBuilder.append(LOG_SEPARATOR);
        //imei
        logBuilder.append(LOG_SEPARATOR);
        //oaid
        logBuilder.append(LOG_SEPARATOR);
        //and_id
        logBuilder.append(LOG_SEPARATOR);

        logBuilder.append(LOG_SEPARATOR); //Termid
        logBuilder.append(LOG_SEPARATOR); //User_id
        logBuilder.append(LOG_SEPARATOR); //登录_渠道
        logBuilder.append(LOG_SEPARATOR); //serverId

        //mid
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(LOG_SEPARATOR);

        //监测ID
        logBuilder.append(LOG_SEPARATOR);
        //监测链接名字

        logBuilder.append(LOG_SEPARATOR);

        // Attribution type is field 50. The separator before it closes the track name column (49),
        // and device info (51) follows empty.
        logBuilder.append(pcAttributionEntity.getAttributionType()).append(LOG_SEPARATOR);  //attributionType
        //模糊匹配标记的device_info
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(pcAttributionEntity.getClickLogId())) {
            logBuilder.append(pcAttributionEntity.getClickLogId());  //click_log_id
        }
        logBuilder.append(LOG_SEPARATOR);
        logBuilder.append(Util.getBiChannel(zlEventDto.getPlatform(),zlEventDto.getChannel(),zlEventDto.getSubChan())).append(LOG_SEPARATOR); //bi渠道
        // Field 54 carries the PC entity's device id and field 55 the event's device id, matching
        // the AttributionEntity reinstall layout.
        logBuilder.append(pcAttributionEntity.getDeviceId()).append(LOG_SEPARATOR); //first_level_device_id
        logBuilder.append(newDeviceId); //device_id

        // File only; no Kafka send.
        writeBiLog(logBuilder.toString());
    }

    /**
     * 记录无追踪渠道的唯一设备ID日志
     *
     * @param uniqueDeviceDTO
     */
    public void writeUniqueDevice(UniqueDeviceDTO uniqueDeviceDTO) {
        // Builds the UNIQUEDEVICE record, 22 fields long, for a device seen without a tracking
        // channel, and writes it only to the BI log file. Unlike the other writers, it uses the
        // current time instead of a time from the request.
        StringBuilder logBuilder = new StringBuilder();
        // Seconds value taken at write time. It is used both for the formatted event time and for
        // the raw unix time column.
        int eventTime = DateUtil.getCurrentSecondsTime();

        logBuilder.append(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);     //event_time
        logBuilder.append(eventTime).append(LOG_SEPARATOR);     //event_unix_time
        // The timezone column is the fixed text "UTC+0800", not a value from the DTO.
        logBuilder.append("UTC+0800").append(LOG_SEPARATOR);   //event_timezone
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);     //logId  //自增主键
        logBuilder.append(LogTypeEnum.UNIQUEDEVICE.getCode()).append(LOG_SEPARATOR); //logType 无追踪渠道唯一设备ID
        logBuilder.append(uniqueDeviceDTO.getProjectId()).append(LOG_SEPARATOR); //proj_id 游戏ID
        logBuilder.append(uniqueDeviceDTO.getPlatform()).append(LOG_SEPARATOR); //platform 平台
        // Channel and sub-channel are written raw from the DTO here, where other writers derive a
        // bi channel through Util.getBiChannel.
        logBuilder.append(uniqueDeviceDTO.getChannel()).append(LOG_SEPARATOR); //bi_channel bi渠道总称
        logBuilder.append(uniqueDeviceDTO.getSubchan()).append(LOG_SEPARATOR); //game_channel 游戏渠道
        logBuilder.append(uniqueDeviceDTO.getAppKey()).append(LOG_SEPARATOR); //app_id AppKey，应用唯一标识
        logBuilder.append(uniqueDeviceDTO.getDeviceId()).append(LOG_SEPARATOR); //device_id 设备唯一标识
        logBuilder.append(uniqueDeviceDTO.getIp()).append(LOG_SEPARATOR); //ip IP地址
        // Identifier fields 13-22 are appended only when they have text, so missing ones leave
        // empty columns rather than "null".
        if (StringUtils.hasText(uniqueDeviceDTO.getIdfa())) {
            logBuilder.append(uniqueDeviceDTO.getIdfa());  //idfa
        }
        logBuilder.append(LOG_SEPARATOR);

        if (StringUtils.hasText(uniqueDeviceDTO.getIdfv())) {
            logBuilder.append(uniqueDeviceDTO.getIdfv());  //idfv
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getCaid1())) {
            logBuilder.append(uniqueDeviceDTO.getCaid1());  //caid1
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getCaid2())) {
            logBuilder.append(uniqueDeviceDTO.getCaid2());  //caid2
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getImei())) {
            logBuilder.append(uniqueDeviceDTO.getImei());  //imei
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getOaid())) {
            logBuilder.append(uniqueDeviceDTO.getOaid());  //oaid
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getAndroidid())) {
            logBuilder.append(uniqueDeviceDTO.getAndroidid());  //androidid
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getDci())) {
            logBuilder.append(uniqueDeviceDTO.getDci());  //dci
        }
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getOperationId())) {
            logBuilder.append(uniqueDeviceDTO.getOperationId());  //操作id
        }
        logBuilder.append(LOG_SEPARATOR);
        // The unique device id is the last field, with no trailing separator, so the line splits
        // into 22 parts.
        if (StringUtils.hasText(uniqueDeviceDTO.getDeviceUniqueId())) {
            logBuilder.append(uniqueDeviceDTO.getDeviceUniqueId());  //无追踪渠道唯一设备ID
        }

        String content = logBuilder.toString();
        // File only; this record type is not sent to Kafka.
        writeBiLog(content);
    }
}
