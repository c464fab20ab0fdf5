/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for this mutable holder
 * of one click's campaign identifiers, device identifiers and request details.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

@Data
public class NeteaseMusicClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname; //子渠道包信息
    private Long track_id; //投放计划ID
    private String track_name; //投放计划名称
    /**
     * Lombok builds accessor names from field names as written, so snake_case fields get accessors
     * such as getAccount_id.
     */
    private String account_id;
    private String campaign_id;
    private String adgroup_id;
    private String creative_id;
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
    private String click_id;
}
