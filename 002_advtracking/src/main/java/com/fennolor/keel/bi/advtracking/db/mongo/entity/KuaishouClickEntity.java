/*
 * Holds one click record as plain mutable fields, with no behaviour of its own beyond what
 * Lombok's @Data generates.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class KuaishouClickEntity {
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
    private String campaign_name;
    private String adgroup_id;
    private String adgroup_name;
    private String creative_id;
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String caid1;
    private String caid2;
    /**
     * The code keeps ts and tsDate as separate fields and does not keep them in step.
     */
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String csite;
    private String request_id;
    private String photoid;
}
