/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these string
 * fields. They describe a device by project, platform, channel, app key, device identifiers and
 * IP.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;

@Data
public class UniqueDeviceDTO {

    /**
     * 项目id
     */
    private String projectId;
    /**
     * 平台
     */
    private String platform;
    /**
     * 渠道号
     */
    private String channel;
    /**
     * 子渠道
     */
    private String subchan;
    private String appKey;


    private String deviceId;
    private String deviceUniqueId;
    /**
     * ip地址
     */
    private String ip;


    private String operationId;
    private String imei;
    private String androidid;


    private String dci;
    private String gaid;
}
