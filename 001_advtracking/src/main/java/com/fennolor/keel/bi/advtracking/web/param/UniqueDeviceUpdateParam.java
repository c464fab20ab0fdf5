/*
 * Carries the same string fields as UniqueDeviceGetParam; Lombok's @Data generates accessors and
 * field-by-field equality.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class UniqueDeviceUpdateParam {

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
    /**
     * The only field this class adds over UniqueDeviceGetParam.
     */
    private String gaid;
}
