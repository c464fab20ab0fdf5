/*
 * Holds one web tracking event as a plain record; Lombok's @Data generates the getters, setters,
 * equals, hashCode and toString, and every field, including the times, the timezone offset and the
 * role level, is kept as an unparsed String.
 */
package com.fennolor.keel.bi.advtracking.log.dto;

import lombok.Data;

/**
 * Web事件
 */
@Data
public class WebEventDTO {

    //日志时间
    private String logTime;
    //本地事件时间
    private String eventTime;
    //时差
    private String dTimezone;
    //事件标识
    private String logId;
    //日志类型
    private String logType;
    private String projectId;
    private String platform;
    private String channel;
    private String subChan;
    private String deviceId;
    private String serverId;
    private String userId;
    private String roleId;
    /**
     * Role level is stored as text, so any numeric comparison or sorting must parse it first.
     */
    private String roleLevel;
    //事件名称
    private String eventName;
    //事件值
    private String eventValue;
    //访客UA
    private String ua;
    private String extra1;
    private String extra2;
    //出口IP
    private String clientIp;
    //日志接收时间
    private String receiveTime;
    //日志发送日期（客户端）
    private String sendTime;


}
