/*
 * Holds one store-reported click record; @Data derives accessors, equals, hashCode and toString
 * from every field, including the public androidid.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * OPPO商店上报接口-数据点击
 */
@Data
public class OppoStoreClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;    //将ts转成日期
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    private Long track_id;
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String adgroup_id;
    private String creative_id;

    private String imei;
    public String androidid;
    private String oaid;
    /**
     * Set separately from tsDate; nothing here keeps the two consistent.
     */
    private Integer ts;
    private String ip;
}
