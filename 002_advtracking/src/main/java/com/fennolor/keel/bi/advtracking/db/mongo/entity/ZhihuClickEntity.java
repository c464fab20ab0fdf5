/*
 * Plain data holder for one click record, with campaign, device-identifier, network and callback
 * fields and no behaviour of its own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class ZhihuClickEntity {
    private String id;

    /**
     * Wrapper types like Long and Integer stay null when unset, never zero.
     */
    private Long logId;

    private Date tsDate;

    private String appKey;

    private Integer platform;

    private String media;

    private String networkname;

    private Long track_id;

    private String track_name;

    private String campaign_id;

    private String adgroup_id;

    private String creative_id;

    private String os;

    private String os_version;

    private String model;

    private String imei;

    private String androidid;

    private String oaid;

    private String idfa;

    private String caid1;

    private String caid2;

    private Integer ts;

    private String ip;

    private String ua;

    private String ipua;

    private String callback;

    private String request_id;
}
