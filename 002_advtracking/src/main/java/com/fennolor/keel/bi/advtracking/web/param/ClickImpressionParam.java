/*
 * Holds the click and impression parameters of an ad tracking request as one flat bean of mostly
 * String fields, with pid and track_id as the only numeric ones; every value starts null except
 * redirect_flag, which starts as the text "false" rather than a Boolean.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

/**
 * Lombok generates a getter and setter for each field, plus equals, hashCode and toString over all
 * fields; since most names are snake_case, accessors come out as getOnelink_type,
 * setCallback_param and so on, so callers must use those exact names.
 */
@Data
public class ClickImpressionParam {

    // 投放包id
    private Integer pid;

    // oneLink投放类型
    private String onelink_type;

    // 投放id
    private Long track_id;

    // 账户id
    private String account_id;

    // 计划id
    private String campaign_id;

    // 计划名称
    private String campaign_name;

    // 组id
    private String adgroup_id;
    // 组名称
    private String adgroup_name;

    // 广告id
    private String creative_id;

    // 广告名称
    private String creative_name;

    // 设备os
    private String os;

    // 设备型号
    private String model;

    // 手机厂商
    private String device_brand;

    // 设备系统版本
    private String os_version;

    // 设备imei
    private String imei;
    // 设备androidId
    private String androidid;
    // 设备唯一标识
    private String oaid;
    // 设备唯一标识 md5
    private String oaid_md5;
    // 设备mac地址
    private String mac;
    // 设备IOS标识
    private String idfa;
    // 设备IOS标识 md5
    private String idfa_md5;
    // 设备IOS标识
    private String idfv;
    // 广告设备标识caid
    private String caid;
    // 广告设备标识caid
    private String caid1;
    // 广告设备标识caid
    private String caid2;

    // 访问时间戳
    private String ts;
    // 点击用户IP地址
    private String ip;
    // 点击用户浏览器
    private String ua;
    // 回调url
    private String callback;
    // 回调url拼接参数
    private String callback_param;

    // 监测链接追踪的渠道域名
    private String csite;
    //媒介在流量来源渠道设置的appId、视频id等唯一标识id
    private String siteid;
    // 唯一标识定义的媒介ctype
    private String ctype;
    // 回传方式
    private String convert;
    // 回传方式
    private String conversion_type;
    // 请求id
    private String request_id;

    // 精准广告自定义参数
    private String mid1;
    /**
     * Like mid1, these are held only as raw text, and nothing here checks or parses them.
     */
    private String mid2;
    private String mid3;
    private String mid4;
    private String mid5;
    private String mid6;

    // 联动类型  video:视频
    private String interactionsType;
    // 物料维度投放时候的照片id，非必填
    private String photoid;
    // 其他
    private String element_info;
    private String click_id;
    private String creative_components_info;

    private String mission_id;
    private String traffic_source;
    private String event_id;

    private String geo;

    private String bdid;

    private String bd_vid;

    // 是否重定向
    private String redirect_flag = Boolean.FALSE.toString();

    /**
     * Group, app and channel ids are kept as Strings, so leading zeros or non-numeric values pass
     * through unchanged.
     */
    private String group_id;
    private String group_name;
    private String app_id;
    private String app_name;
    private String channel_id;
    private String channel_name;

}
