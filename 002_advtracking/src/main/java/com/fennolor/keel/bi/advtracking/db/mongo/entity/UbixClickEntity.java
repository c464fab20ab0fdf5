/*
 * Holds one ad click record as a plain mutable bean, with Lombok's @Data generating its getters,
 * setters, equals, hashCode and toString, so callers fill and read it field by field.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class UbixClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Snake_case fields keep their underscores in the Lombok accessor names, such as getTrack_id
     * and setTrack_id.
     */
    private Long track_id;
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String adgroup_id;

    private String creative_id;
    private String imei;
    private String oaid;
    private String idfa;
    private String caid;
    private String caid1;
    private String caid2;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String csite;
    private String request_id;
}
