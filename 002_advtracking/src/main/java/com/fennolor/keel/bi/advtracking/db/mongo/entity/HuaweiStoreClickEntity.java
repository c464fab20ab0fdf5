/*
 * Holds the fields of one record as a plain mutable data object with no logic of its own; Lombok's
 * @Data generates the accessors, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class HuaweiStoreClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Lombok keeps snake_case names as written, so this field's accessors are getTrack_id and
     * setTrack_id, unlike the camelCase fields above.
     */
    private Long track_id;
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String campaign_name;
    private String adgroup_id;
    private String imei;
    private String oaid;
    private String callback_param;
    private Integer ts;
    private String ip;
    private String group_id;
    private String group_name;
    private String app_id;
    private String app_name;
    private String channel_id;
    private String channel_name;
}
