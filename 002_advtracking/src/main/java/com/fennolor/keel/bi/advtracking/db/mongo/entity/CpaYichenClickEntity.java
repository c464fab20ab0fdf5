package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Same field set as the Weimei entity; Lombok derives accessors, equality and toString from all
 * fields.
 */
@Data
public class CpaYichenClickEntity {

    private String id;

    private Long logId;

    //日志格式对应的日期
    private Date tsDate; //时间戳对应的日期
    private String appKey; //apikey
    private Integer platform; // 安卓：1 苹果： 2 其它（微软等）： 3
    private String media; //adkey 添加用户 获取
    private String networkname; //渠道名称 添加用户 获取
    private Long track_id; //活动id 添加用户 获取
    private String track_name; //活动名称 添加用户 获取
    /**
     * Documented as idfa only here, while the other click entities note idfa or imei.
     */
    private String idfa; //idfa
    private Integer ts; //时间戳:精确到秒
    private String ip; //ip
    private String ua; //ua
    private String ipua;//ip+ua
    private String callback;//回调消息
}
