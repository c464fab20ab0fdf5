/*
 * Plain mutable holder for one click record's ids, device identifiers, timing, network and
 * callback fields; nothing here validates or converts values.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields, so records differing
 * only in id compare unequal.
 */
@Data
public class SigmobClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Snake_case names carry into the generated accessors, giving getTrack_id and setTrack_id.
     */
    private Long track_id;
    private String track_name;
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
