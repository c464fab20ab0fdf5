/*
 * Holds one Tencent ad click report as a plain data record: Lombok @Data generates getters,
 * setters, equals, hashCode and toString over every field, and the class has no logic of its own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * 腾讯点击上报
 */
@Data
public class TencentClickEntity {
    private String id;
    /**
     * Boxed type, so an unset value is null rather than 0; the same holds for platform and every
     * other Long or Integer field.
     */
    private Long logId;
    /**
     * Kept apart from the Integer ts field; nothing here keeps the two in step.
     */
    private Date tsDate;
    private String appKey;
    private Integer platform;
    /**
     * 媒体名称
     */
    private String media;
    /**
     * 渠道名称
     */
    private String networkname;
    /**
     * 渠道ID
     */
    private Long track_id;
    /**
     * 渠道名称
     */
    private String track_name;
    /**
     * 账户ID
     */
    private String account_id;
    /**
     * 推广组ID
     */
    private String campaign_id;
    /**
     * 推广组名称
     */
    private String campaign_name;
    /**
     * 推广计划ID
     */
    private String adgroup_id;
    /**
     * 推广计划名称
     */
    private String adgroup_name;
    /**
     * 创意ID
     */
    private String creative_id;
    /**
     * 创意名称
     */
    private String creative_name;
    /**
     * 设备型号
     */
    private String model;
    /**
     * 设备imei
     */
    private String imei;
    /**
     * Android ID
     */
    private String androidid;
    /**
     * OAID
     */
    private String oaid;
    /**
     * ios 设备idfa
     */
    private String idfa;
    /**
     * CAID
     */
    private String caid1;
    /**
     * CAID
     */
    private String caid2;
    /**
     * 点击时间
     */
    private Integer ts;
    /**
     * 设备ip
     */
    private String ip;
    /**
     * 点击设备UA
     */
    private String ua;
    /**
     * 点击IP+UA组合标识
     */
    private String ipua;
    /**
     * 点击回调链接
     */
    private String callback;
    private String csite;
    /**
     * Lombok keeps snake_case names as written, so accessors come out as getElement_info,
     * setTrack_id and so on.
     */
    private String element_info;
    /**
     * 广告点击ID
     */
    private String click_id;
    /**
     * 创意素材组件信息
     */
    private String creative_components_info;

}
