/*
 * Plain data holder for one ad click record, with no logic of its own: the ad account, campaign,
 * group and creative the click came from, device identifiers, request details and a callback
 * address.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so adding a
 * field changes equality; snake_case fields get accessors such as getTrack_id.
 */
@Data
public class BaiduOcpxClickEntity {
    /**
     * 用户行为ID
     */
    private String id;
    /**
     * logid
     */
    private Long logId;
    /**
     * 上报时日期
     */
    private Date tsDate;
    private String appKey;
    /**
     * 平台
     */
    private Integer platform;
    /**
     * 渠道
     */
    private String media;
    private String networkname;
    /**
     * 广告计划
     */
    private Long track_id;
    /**
     * 广告名称
     */
    private String track_name;
    /**
     * 账号id
     */
    private String account_id;
    /**
     * 计划id
     */
    private String campaign_id;
    /**
     * 分组id
     */
    private String adgroup_id;
    /**
     * 创意id
     */
    private String creative_id;
    /**
     * 系统版本号
     */
    private String os_version;
    /**
     * 手机型号
     */
    private String model;
    /**
     * 移动设备国际身份码，唯一标识手机的ID
     */
    private String imei;
    /**
     * Android ID
     */
    private String androidid;
    /**
     * 匿名客户端标识符
     */
    private String oaid;
    /**
     * MD5加密后的OAID
     */
    private String oaid_md5;
    /**
     * 设备MAC地址
     */
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    /**
     * Integer timestamp kept beside tsDate; nothing in this class keeps the two in step.
     */
    private Integer ts;
    /**
     * ip地址
     */
    private String ip;
    /**
     * Client user agent string, stored as received.
     */
    private String ua;
    private String ipua;
    /**
     * 回调地址
     */
    private String callback;
    /**
     * 用户行为类型
     */
    private String interactionsType;
    /**
     * 请求Id
     */
    private String request_id;
}
