/*
 * Holds one advertising click record as a plain data class: the game, platform, media channel,
 * tracking link, campaign and creative, device identifiers, time, network details and a callback
 * value.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from the fields as written, so
 * snake_case names such as track_id yield accessors like getTrack_id.
 */
@Data
public class TapTapClickEntity {

    private String id;

    private Long logId;

    private Date tsDate;
    /**
     * 平台
     */
    private Integer platform;
    /**
     * 游戏
     */
    private String appKey;
    /**
     * 媒体
     */
    private String media;
    /**
     * 渠道
     */
    private String networkname;
    /**
     * 链路id
     */
    private Long track_id;
    /**
     * 链路名
     */
    private String track_name;
    /**
     * 投放账号
     */
    private String account_id;
    /**
     * 计划id
     */
    private String campaign_id;
    /**
     * 计划名
     */
    private String campaign_name;
    /**
     * 素材id
     */
    private String creative_id;
    /**
     * 操作系统版本
     */
    private String os_version;
    /**
     * 设备型号
     */
    private String model;

    private String imei;
    /**
     * 安卓
     */
    private String androidid;

    private String oaid;
    /**
     * IOS
     */
    private String idfa;

    private String caid1;

    private String caid2;
    /**
     * 时间
     */
    private Integer ts;

    private String ip;

    private String ua;
    /**
     * ip+ua
     */
    private String ipua;

    private String callback;

}
