/*
 * Writes BI event records as single pipe-separated lines to the logger named BILogger, each
 * stamped with time fields and a Snowflake-generated log id. init must run with an XML element
 * holding datacenterId and workerId before any record is written, because getLogId and
 * writeUniqueDevice use the id worker it creates. writeUniqueDevice builds one unique-device
 * record from a DTO and hands it to writeBiLog.
 */
package com.fennolor.keel.bi.advtracking.log;

import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.SnowflakeIdWorker;
import com.fennolor.keel.bi.advtracking.web.dto.UniqueDeviceDTO;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * bi log日志管理
 */
@Service
public class BiLogManager {

    private static final Logger log = LoggerFactory.getLogger(BiLogManager.class);
    private final Logger biLogger = LoggerFactory.getLogger("BILogger");
    SnowflakeIdWorker idWorker;


    public static final char LOG_SEPARATOR = '|';

    public BiLogManager() {
    }

    public void init(Element biLog) {
        // Values are read from the trimmed element text; a missing or non-numeric element makes
        // parseLong throw, leaving idWorker unset.
        long dataCenterId = Long.parseLong(biLog.elementTextTrim("datacenterId"));
        long workerId = Long.parseLong(biLog.elementTextTrim("workerId"));
        idWorker = new SnowflakeIdWorker(workerId, dataCenterId);
    }

    public void writeBiLog(String content) {
        biLogger.info(content);
    }

    public Long getLogId(){
        return idWorker.nextId();
    }

    public void writeUniqueDevice(UniqueDeviceDTO uniqueDeviceDTO) {
        StringBuilder logBuilder = new StringBuilder();
        // One seconds timestamp feeds both the formatted datetime and the raw seconds column, so
        // the two always describe the same instant.
        int eventTime = DateUtil.getCurrentSecondsTime();
        logBuilder.append(DateUtil.zoneFormat(eventTime, DateUtil.DTF_DATETIME)).append(LOG_SEPARATOR);
        logBuilder.append(eventTime).append(LOG_SEPARATOR);
        logBuilder.append(DateUtil.getUTCZone()).append(LOG_SEPARATOR);
        logBuilder.append(getLogId()).append(LOG_SEPARATOR);
        logBuilder.append(LogTypeEnum.UNIQUEDEVICE.getCode()).append(LOG_SEPARATOR);
        // Fields up to ip are appended unconditionally with a trailing separator, so a null value
        // is written as the text null.
        logBuilder.append(uniqueDeviceDTO.getProjectId()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getPlatform()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getChannel()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getSubchan()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getAppKey()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getDeviceId()).append(LOG_SEPARATOR);
        logBuilder.append(uniqueDeviceDTO.getIp()).append(LOG_SEPARATOR);
        //analytics_id
        logBuilder.append(LOG_SEPARATOR);
        //google service frameworkId
        logBuilder.append(LOG_SEPARATOR);
        //registerChannel、registerSubchan
        logBuilder.append(LOG_SEPARATOR).append(LOG_SEPARATOR);
        //imei
        if (StringUtils.hasText(uniqueDeviceDTO.getImei())) {
            // From imei onward each separator comes before the next field instead of after the
            // value, and blank ids leave an empty column. The line therefore ends with
            // device_unique_id and no trailing separator: 23 separators and 24 columns, as 12
            // leading fields, 4 empty placeholders and 8 device fields.
            logBuilder.append(uniqueDeviceDTO.getImei());
        }
        //mac
        logBuilder.append(LOG_SEPARATOR);
        //idfa
        logBuilder.append(LOG_SEPARATOR);
        //gaid
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getGaid())) {
            logBuilder.append(uniqueDeviceDTO.getGaid());
        }
        //androidid
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getAndroidid())) {
            logBuilder.append(uniqueDeviceDTO.getAndroidid());
        }
        //dci
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getDci())) {
            logBuilder.append(uniqueDeviceDTO.getDci());
        }

        //operation_id
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getOperationId())) {
            logBuilder.append(uniqueDeviceDTO.getOperationId());
        }

        // device_unique_id
        logBuilder.append(LOG_SEPARATOR);
        if (StringUtils.hasText(uniqueDeviceDTO.getDeviceUniqueId())) {
            logBuilder.append(uniqueDeviceDTO.getDeviceUniqueId());
        }
        String content = logBuilder.toString();
        this.writeBiLog(content);
    }
}
