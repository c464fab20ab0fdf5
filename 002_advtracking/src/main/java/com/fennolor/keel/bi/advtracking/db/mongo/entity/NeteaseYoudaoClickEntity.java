/*
 * Holds one click record with campaign, device identifier and timestamp fields; Lombok's @Data
 * derives getters, setters, equals, hashCode and toString from every field, so adding a field
 * changes all of them.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * 有道点击数据
 */
@Data
public class NeteaseYoudaoClickEntity {

    private String id;
    private Long logId;
    private Date tsDate;    //将ts转成日期
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    private Long track_id;
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String adgroup_id;
    private String creative_id;
    private String model;
    private String imei;

    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    /**
     * The raw ts and the derived tsDate are set independently by their setters, so whoever fills
     * one must also fill the other.
     */
    private Integer ts;
    private String ip;

    private String ua;

    private String ipua;

    private String callback_param;

    private String request_id;



}
