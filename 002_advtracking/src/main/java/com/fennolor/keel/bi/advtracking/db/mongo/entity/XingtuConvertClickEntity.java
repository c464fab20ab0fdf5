/*
 * Holds every field of XingtuClickEntity, plus imei, androidid, oaid, mac, idfa, caid1 and caid2
 * between model and ts; Lombok's @Data supplies its accessors, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

@Data
public class XingtuConvertClickEntity {
    private String id;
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
    private String model;      
    private String imei;       
    private String androidid;  
    private String oaid;       
    private String mac;        
    private String idfa;       
    private String caid1;      
    private String caid2;      
    /**
     * ts and tsDate are independent fields, and nothing in this class derives one from the other.
     */
    private Integer ts;        
    private String ip;      
    private String ua;         
    private String ipua;       
    private String callback;  
}
