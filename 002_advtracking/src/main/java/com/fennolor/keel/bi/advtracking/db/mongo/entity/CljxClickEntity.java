/*
 * Holds one click record as a mutable bean: Lombok @Data generates getters, setters, equals,
 * hashCode and toString over every field, so adding a field also changes equality and string
 * output.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.Setter;

/**
 * 描述：渠道点击数据的实体对象
 */
@SuppressWarnings("all")
@Data
@Setter
public class CljxClickEntity {

   private String id;
   /**
    * Wrapper types let logId, ts, platform and track_id stay null when absent, so callers must
    * null-check before unboxing them to primitives.
    */
   private Long logId;
   private Integer ts;

   private Date tsDate;
   private String appKey;
   private Integer platform;
   private String media;
   private String networkname;

   private Long track_id;
   private String track_name;
   private String account_id;
   private String campaign_id;
   private String creative_id;

   private String model;
   private String imei;
   private String androidid;
   private String oaid;
   private String mac;
   private String idfa;
   private String caid1;
   private String caid2;
   private String ip;
   private String ua;

   private String ipua;
   private String callback;
   private String csite;
   private String request_id;
   private String photoid;

   private String mission_id;
   private String event_id;
   private String traffic_source;

}
