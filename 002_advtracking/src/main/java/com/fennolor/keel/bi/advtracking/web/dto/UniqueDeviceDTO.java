/*
 * Holds one device's project, platform, channel and appKey keys alongside its IP and device
 * identifiers, all as strings, with Lombok generating accessors, equality and toString.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok derives accessor names from the fields as written, so subchan gives getSubchan and
 * androidid gives getAndroidid.
 */
@Data
@ToString
public class UniqueDeviceDTO {

    private String projectId;

    private String platform;

    private String channel;

    private String subchan;

    private String appKey;

    private String deviceId;

    private String deviceUniqueId;

    private String ip;

    private String operationId;

    private String imei;

    private String androidid;

    private String dci;

    private String oaid;

    private String idfa;

    private String idfv;

    private String caid1;

    private String caid2;

}
