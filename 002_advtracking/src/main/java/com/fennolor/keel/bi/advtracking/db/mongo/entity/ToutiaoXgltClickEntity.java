/*
 * Holds one ad click record with device identifiers, campaign and creative IDs, IP, user agent and
 * callback data; Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

@Data
public class ToutiaoXgltClickEntity {

    private String id;

    private Long logId;

    private Date tsDate;

    private String appKey;

    private Integer platform;

    private String media;

    private String networkname;

    /**
     * Lombok keeps the underscores in generated accessor names, giving getTrack_id and
     * setTrack_id.
     */
    private Long track_id;

    private String track_name;

    private String campaign_id;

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

    private String callback_param;

    private String mission_id;


}
