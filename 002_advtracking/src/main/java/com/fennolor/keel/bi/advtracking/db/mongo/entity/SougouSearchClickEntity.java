/*
 * Plain mutable holder for one search-click record's account, campaign, ad group, creative,
 * device, timing and callback fields, with no validation or conversion.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString across every field listed.
 */
@Data
public class SougouSearchClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    private Long track_id;
    private String track_name;
    /**
     * Generated accessors keep the underscores, such as getAccount_id and getClick_id.
     */
    private String account_id;
    private String campaign_id;
    private String adgroup_id;
    private String creative_id;
    private String imei;
    private String androidid;
    private String oaid;
    private String idfa;
    /**
     * Every field is a reference type, so unset values stay null rather than zero.
     */
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String csite;
    private String click_id;
}
