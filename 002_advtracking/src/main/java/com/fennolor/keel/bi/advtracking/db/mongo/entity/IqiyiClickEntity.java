/*
 * Holds one ad click record as a mutable bean of campaign fields, device identifiers, timestamps,
 * network data and a callback value, with no logic of its own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field; with no final
 * fields, the generated constructor takes no arguments.
 */
@Data
public class IqiyiClickEntity {

    private String id;
    /**
     * Wrapper types let absent values stay null instead of defaulting to zero.
     */
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Lombok keeps the underscore in accessor names, giving getTrack_id and setTrack_id.
     */
    private Long track_id;
    private String track_name;

    private String account_id;
    private String campaign_id;
    private String campaign_name;
    private String adgroup_id;
    private String adgroup_name;
    private String creative_id;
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


}
