/*
 * Holds the fields of one ad click record as a plain mutable object, and the class adds no logic
 * of its own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below at
 * compile time.
 */
@Data
public class XhsClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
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
    private String csite;
    private String idfa;
    private String caid1;
    private String caid2;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String click_id;
}
