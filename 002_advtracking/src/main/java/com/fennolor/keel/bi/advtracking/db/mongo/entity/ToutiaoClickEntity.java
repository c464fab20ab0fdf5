/*
 * Holds one ad click record as a plain data holder. Lombok's @Data generates getters, setters,
 * equals, hashCode and toString for every field, so the class carries no logic of its own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

@Data
public class ToutiaoClickEntity {
    private String id;
    /**
     * Wrapper types such as Long and Integer default to null rather than zero, so an unset value
     * reads back as null.
     */
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;

    /**
     * The generated accessors keep the underscores of snake_case fields, for example getTrack_id
     * and setRequest_id, so callers must use those exact names.
     */
    private Long track_id;
    private String track_name;
    private String track_type;
    private String account_id;
    private String campaign_id;
    private String campaign_name;
    private String adgroup_id;
    private String adgroup_name;
    private String creative_id;
    private String creative_name;
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String csite;
    private String ctype;
    private String siteid;
    private String convert;
    private String request_id;
    private String mid1;
    private String mid2;
    private String mid3;
    private String mid4;
    private String mid5;
    private String mid6;
}
