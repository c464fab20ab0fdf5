/*
 * Carries one request's settings as strings: time zone, project, platform, channel and
 * sub-channel, then device ID, OS version, model, client IP, MAC, UA and device identifiers, then
 * appKey and token; Lombok's @Data generates getters, setters, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok capitalises the first letter of dTimezone, so its accessors are getDTimezone and
 * setDTimezone.
 */
@Data
@ToString
public class AsaParam {
    /**
     * 时区
     */
    private String dTimezone;

    /**
     * 游戏标识
     */
    private String projectId;

    /**
     * 平台
     */
    private String platform;

    /**
     * 渠道
     */
    private String channel;

    /**
     * 子渠道
     */
    private String subChan;

    /**
     * 注册设备ID
     */
    private String deviceId;

    /**
     * 设备OS版本
     */
    private String deviceSystem;

    /**
     * 设备机型
     */
    private String deviceModel;


    /**
     * 终端真实IP
     */
    private String clientIp;

    /**
     * MAC地址
     */
    private String mac;

    /**
     * IDFA
     */
    private String idfa;

    /**
     * IDFV
     */
    private String idfv;

    /**
     * UA
     */
    private String ua;

    /**
     * CAID1
     */
    private String caid1;

    /**
     * CAID2
     */
    private String caid2;

    /**
     * appKey
     */
    private String appKey;

    /**
     * token
     */
    private String token;
}
