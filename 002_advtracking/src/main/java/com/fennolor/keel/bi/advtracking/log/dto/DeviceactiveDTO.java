/*
 * Holds one log record as a flat bean in which every field is a String, so values are stored as
 * raw text with no parsing or type checks. Lombok's @Data generates the getters, setters, equals,
 * hashCode and toString from these fields.
 */
package com.fennolor.keel.bi.advtracking.log.dto;

import lombok.Data;

@Data
public class DeviceactiveDTO {
    private String logTime;
    private String eventTime;
    /**
     * Lombok names these accessors getDTimezone and setDTimezone.
     */
    private String dTimezone;
    private String logId;
    private String logType;
    private String projectId;
    private String platform;
    private String channel;
    private String subChan;
    private String deviceId;
    private String serverId;
    private String stepCode;
    private String userId;
    private String roleId;
    private String roleLevel;
    private String deviceSystem;
    private String deviceModel;
    private String clientVersion;
    private String networkType;
    private String resolution;
    private String extra1;
    private String extra2;
    private String sessionId;
    private String sequence;
    private String clientIp;
    private String receiveTime;
    private String sendTime;
    private String oaid;
    private String imei;
    private String androidId;
    private String gaid;
    private String mac;
    private String idfa;
    private String idfv;
    private String ua;
    private String isp;
    private String caid1;
    private String caid2;
    private String appKey;
    private String asatoken;
}
