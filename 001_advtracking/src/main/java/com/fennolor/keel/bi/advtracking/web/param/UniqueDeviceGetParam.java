/*
 * Holds device, channel and app identifiers as plain strings; Lombok's @Data generates accessors,
 * equals, hashCode and toString, with no validation, so unset fields stay null.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class UniqueDeviceGetParam {

    private String projectId;
    private String platform;
    private String channel;
    private String subchan;
    private String appKey;
    private String deviceId;
    private String ip;
    private String imei;
    private String androidid;
    private String dci;
}
