package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class XimalayaClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;//点击时间
    private String appKey;//app键
    private Integer platform;//系统平台
    private String media;//渠道类型
    private String networkname;//渠道名称
    private Long track_id;//广告id
    private String track_name;//广告id名称
    private String account_id;//账号id
    private String campaign_id;//广告组id
    private String campaign_name;//广告组名称
    private String adgroup_id;//广告计划id
    private String adgroup_name;//广告计划名称
    private String creative_id;//创意id
    private String creative_name;//创意名称
    private String model;//手机型号
    private String imei;//设备号
    private String androidid;
    private String oaid;
    private String idfa;
    private String caid1;
    private String caid2;
    /**
     * Click time is stored twice: here as an Integer timestamp and above as tsDate, and nothing in
     * this class keeps the two in step.
     */
    private Integer ts;//点击时间戳
    private String ip;//ip
    private String ua;//UA
    private String ipua;//ip和ua联合的key
    private String callback;//回调地址
    private String request_id;//请求唯一标识
}
