/*
 * Holds one mobile ad click record with its ad placement IDs, device identifiers, client network
 * data and callback value, as a mutable data holder.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields.
 */
@Data
public class BilibiliClickEntity {
    private String id;
    private Long logId;        //转发日志ID
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;      //广告来源, 媒体标识
    private String networkname;
    /**
     * Snake-case fields keep their underscores in accessors, such as getTrack_id().
     */
    private Long track_id;     //广告计划ID
    private String track_name; //广告计划名称

    private String account_id; //媒体账户ID
    private String campaign_id;//广告系列ID
    private String adgroup_id; //广告组ID
    private String creative_id;//创意ID
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    private Integer ts;        //点击时间
    private String ip;
    private String ua;
    private String ipua;
    private String callback;

}
