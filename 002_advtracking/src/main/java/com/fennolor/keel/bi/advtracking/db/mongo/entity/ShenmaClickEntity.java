/*
 * Holds one record of device identifiers, ad account, campaign, group and creative ids, IP, user
 * agent and a callback value; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class ShenmaClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Lombok keeps the underscores in generated accessor names, so this field is read through
     * getTrack_id().
     */
    private Long track_id; // 媒体侧追踪链接ID

    private String track_name; // 媒体侧追踪链接名

    private String account_id; // 搜索引流-账户id

    private String campaign_id; // 搜索引流-推广计划id

    private String adgroup_id; // 搜索引流-推广组id

    private String creative_id; // 搜索引流-推广创意id
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
}
