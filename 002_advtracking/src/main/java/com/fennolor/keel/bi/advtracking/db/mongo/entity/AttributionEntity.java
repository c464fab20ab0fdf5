/*
 * Carries one attribution record as plain data with no logic of its own; Lombok's @Data generates
 * the getters, setters, equals, hashCode and toString, so any two instances with equal field
 * values compare equal.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * @Description 归因结果实体类 mongo 入库字段
 */
@Data
public class AttributionEntity {
  private String id;
  private String installTime;

  /**
   * Timestamp fields use boxed Integer rather than int, so an unset value stays null instead of
   * defaulting to zero.
   */
  private Integer installTs;

  private Integer newDeviceTs;
  private String pid;
  private Integer platform;
  private String channel;
  private String subChan;
  private String deviceId;
  private String deviceTimezone;
  private String clickTime;
  private Integer clickTs;
  private String media;
  private String mediaCategory;
  private String networkname;
  private String adid;
  private String tracker;
  private String trackername;
  /**
   * Lombok keeps underscored names as written, producing accessors such as getAccount_id and
   * setCampaign_name.
   */
  private String account_id;
  private String campaign_id;
  private String campaign_name;
  private String adgroup_id;
  private String adgroup_name;
  private String creative_id;
  private String creative_name;
  private String clientVersion;
  private String osVersion;
  private String deviceType;
  private String imei;
  private String androidid;
  private String oaid;
  private String idfa;
  private String idfv;
  private String caid;
  private String caid1;
  private String caid2;
  private String orgId;
  private String keywordId;
  private String conversionType;
  private String ip;
  private String country;
  private String ua;
  private String callback;
  private String callbackParam;
  private String csite;
  private String siteid;
  private String convert;
  private String request_id;
  private String mid1;
  private String mid2;
  private String mid3;
  private String mid4;
  private String mid5;
  private String mid6;
  private String track_id;
  private String track_name;
  private String attributionType;
  private String attributionDeviceInfo;
  private String clickLogId;
  private String appKey;
  private String biChannel;
  private String asatoken;
  private String photo_id;
  private String element_info;
  private String creative_components_info;
  private String click_id;
  private Integer lastLoginTs;

  /**
   * Boxed Boolean gives three states, true, false or null when never set, and Lombok names its
   * getter getReAttributionUpload rather than using an is prefix.
   */
  private Boolean reAttributionUpload;
  private Integer reAttributionLostSeconds;
  private Boolean retargetingAttribution;
  private Boolean compareAttributionSuccess;

}
