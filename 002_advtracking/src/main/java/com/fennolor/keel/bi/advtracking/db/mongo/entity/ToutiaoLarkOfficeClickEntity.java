/*
 * Plain data holder for one ad click record: tracking ids, device identifiers, timestamps, IP and
 * user agent, with accessors, equality and string form generated by Lombok.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ToutiaoLarkOfficeClickEntity {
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
     * Being public, this field can also be read and written directly, besides through the
     * generated getter and setter.
     */
    public String creative_id;
    private String model;
    private String mid3;
    private String csite;
    private String imei;
    private String androidid;
    private String oaid;
    private String idfa;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
}
