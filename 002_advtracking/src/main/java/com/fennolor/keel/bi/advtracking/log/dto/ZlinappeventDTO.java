package com.fennolor.keel.bi.advtracking.log.dto;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, so adding or
 * renaming a field changes those accessors and any serialization keyed on them.
 */
@Data
public class ZlinappeventDTO {
    private String logTime; //埋点上报时间，String
    private String eventTime; //事件发生时间，String
    /**
     * Lombok names this getter getDTimezone, so a bean-based mapper may expect a property name
     * other than dTimezone.
     */
    private String dTimezone; //时区，String
    private String logId; //打点唯一标识，String
    private String logType; //上报类型，String
    private String projectId; //项目id，String
    private String platform; //平台，String
    private String channel; //渠道，String
    private String subChan; //子渠道，String
    private String deviceId; //设备id，String
    private String serverId; //区服id，String
    private String deviceModel; //设备型号，String
    private String adAppid; //appid
    private String pcAdid; //pc广告id，String
    private String ctvPlatform; //上报平台，String
    private String ua; //用户客户端请求，String
    private String deviceSystem; //String
    private String userId; //String
    private String roleId; //String
    private String roleLevel; //String
    private String eventName; //String
    private String eventValue; //String
    private String transactionId; //String
    /**
     * The amount is kept as a String, so any numeric parsing and its format errors happen in the
     * caller.
     */
    private String currencyAmount; //String
    private String currencyType; //String
    private String idfa; //String
    private String idfv; //String
    private String caid1; //String
    private String caid2; //String
    private String imei; //String
    private String oaid; //String
    private String androidId; //String
    private String sessionId; //String
    private String sequence; //String
    private String clientIp; //String
    private String receiveTime; //String
    private String sendTime; //String
}
