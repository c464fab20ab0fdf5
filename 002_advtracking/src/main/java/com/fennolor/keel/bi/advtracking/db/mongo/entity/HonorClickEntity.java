package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class HonorClickEntity {

    //日志id
    private String id;

    //日志id
    private Long logId;

    //日志ts，当前日期
    private Date tsDate;

    //app_key
    private String appKey;

    //应用ID
    private Integer platform;

    //网盟名
    private String media;

    //network_name
    private String networkname;

    //回传id,核心
    private Long track_id;

    //回传任务名
    private String track_name;

    //媒体推广账户ID
    private String account_id;

    //推广活动或推广计划ID
    private String campaign_id;

    //广告组ID
    private String adgroup_id;

    //创意ID
    private String creative_id;

    //oaid字段
    private String oaid;

    //请求时间戳
    private Integer ts;

    //ip
    private String ip;

    //ua
    private String ua;

    //ip_ua
    private String ipua;

    //回调参数
    private String callback_param;

    //请求id
    private String request_id;

}
