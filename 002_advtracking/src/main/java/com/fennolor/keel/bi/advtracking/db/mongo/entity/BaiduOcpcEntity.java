package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, including the
 * snake_case ones, whose accessor names follow those field names as written.
 */
@Data
public class BaiduOcpcEntity {

    //设备id
    private String id;

    //日志id
    private Long logId;

    //日志日期
    private Date tsDate;

    //游戏AppKey
    private String appKey;

    //操作系统
    private Integer platform;

    //广告平台
    private String media;

    //归因渠道包
    private String networkname;

    //点击记录id
    private Long track_id;

    //点击记录名字
    private String track_name;

    //设备型号
    private String model;

    //点击时间
    private Integer ts;

    //点击ip
    private String ip;

    //点击ua
    private String ua;

    //点击ipua
    private String ipua;

    //点击id
    private String click_id;


}
