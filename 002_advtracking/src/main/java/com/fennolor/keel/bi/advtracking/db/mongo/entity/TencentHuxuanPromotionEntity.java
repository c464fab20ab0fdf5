package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * 腾讯互选广告投放点击记录
 **/
@Data
public class TencentHuxuanPromotionEntity {

    private String id;

    private Long logId;
    private Date tsDate;

    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;

    /** 点击参数 **/
    private Long track_id;
    /**
     * The underscored names are kept as written. This gives accessors such as getTrack_id. It also
     * stores the fields under these names unless a field mapping is added.
     */
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String campaign_name;
    private String adgroup_id;
    private String adgroup_name;
    private String creative_id;
    private String creative_name;


    /** 设备参数 **/
    private String model;   // 设备机型
    private String imei;   // imei
    private String androidid;   // Android ID
    private String oaid;    // OAID
    private String idfa;    // IDFA
    private String caid1;   // CAID1
    private String caid2;   // CAID2

    /** 媒体侧点击上报参数 **/
    private Integer ts;     // ts 时间戳
    private String ip;     // 用户 IP
    private String ua;     // 用户 UA
    private String ipua;    // ip 与 ua 组合标识
    private String callback; // 回传参数


    /** 落地页转化上报参数 **/
    private String csite;   // 转化类型
    private String element_info; // 落地页元素点击位置信息
    private String click_id;    // 腾讯提供的点击串参数


    /** 创意信息 **/
    private String creative_components_info;    // 创意信息
}
