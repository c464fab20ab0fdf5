/*
 * Plain data holder for another kind of ad click record, including geo, request id, IP and user
 * agent.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field.
 */
@ToString
@Data
public class ToutiaoPinpaiClickEntity {
  private String id;
  private Long logId;
  private Date tsDate;
  private String appKey;
  private Integer platform;
  private String media;
  private String networkname;
  private Long track_id;
  private String track_name;
  private String geo;
  private String bdid;
  private Integer ts;
  private String ip;
  private String ua;
  private String ipua;
  private String request_id;
}
