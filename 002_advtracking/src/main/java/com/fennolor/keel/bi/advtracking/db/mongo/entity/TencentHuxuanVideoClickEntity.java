package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

/**
 * 腾讯广告-互选广告视频点击实体
 */
@Data
public class TencentHuxuanVideoClickEntity {

    /**
     * mongoDB ID
     */
    private String id;

    /**
     * 日志ID
     */
    private Long logId;

    /**
     * 时间
     */
    private Date tsDate;

    /**
     * 游戏appKey
     */
    private String appKey;

    /**
     * 平台
     */
    private Integer platform;

    /**
     * 媒体代号
     */
    private String media;

    /**
     * 广告渠道代号
     */
    private String networkname;

    /**
     * 腾讯跟踪URL ID
     */
    private Long track_id;

    /**
     * 腾讯跟踪URL名
     */
    private String track_name;

    /**
     * 腾讯账户ID
     */
    private String account_id;

    /**
     * 腾讯推广计划ID
     */
    private String campaign_id;

    /**
     * 腾讯推广计划名
     */
    private String campaign_name;

    /**
     * 腾讯推广单元ID
     */
    private String adgroup_id;

    /**
     * 腾讯推广单元名
     */
    private String adgroup_name;

    /**
     * 腾讯创意ID
     */
    private String creative_id;

    /**
     * 腾讯创意名
     */
    private String creative_name;

    /**
     * 设备型号
     */
    private String model;

    /**
     * imei
     */
    private String imei;

    /**
     * androidid
     */
    private String androidid;

    /**
     * oaid
     */
    private String oaid;

    /**
     * idfa
     */
    private String idfa;

    /**
     * caid 1
     */
    private String caid1;

    /**
     * caid 2
     */
    private String caid2;

    /**
     * 时间戳
     */
    private Integer ts;

    /**
     * 用户ip
     */
    private String ip;

    /**
     * user-agent
     */
    private String ua;

    /**
     * ip与UA组合值
     */
    private String ipua;

    /**
     * 	广告主回调数据
     */
    private String callback;

    /**
     * 	广告版位
     */
    private String csite;

    /**
     * 互选广告元素信息
     */
    private String element_info;

    /**
     * 点击ID
     */
    private String click_id;

    /**
     * 创意组件信息
     */
    private String creative_components_info;



}
