package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates accessors from the field names, so the snake_case fields keep underscores in
 * their getter and setter names.
 */
@Data
public class CpaWeimeiClickEntity {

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
    private String idfa; //idfa/imei
    /**
     * Whole seconds, not milliseconds, so multiply by 1000 when building tsDate from it.
     */
    private Integer ts; //时间戳:精确到秒
    private String ip; //ip
    private String ua; //ua
    private String ipua;//ip+ua MD5的结果
    private String callback;//回调消息
}
