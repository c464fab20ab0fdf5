/*
 * Carries one PC click record (timing, device and browser details, media source, tracking, and
 * account, campaign, ad group and creative identifiers) as plain fields, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;

@Data
public class PcClickDTO {
  private String logTime;
  /**
   * Integer and Long wrappers are used, so an unset value stays null instead of defaulting to
   * zero.
   */
  private Integer eventTime;
  private Integer sendTime;
  private String deviceTimezone;
  private String projectId;
  private Integer platform;
  private String browserId;
  private String ua;
  private String media;
  private String clickId;
  private String promotionUrl;
  private String extra;
  private String ip;
  private String clidMd5;
  private String zlmid;
  private String zlcid;
  /**
   * Lombok keeps underscores in accessor names, giving getWeb_only and setWeb_only.
   */
  private String web_only;
  private Integer pid;
  private String networkname;
  private Long track_id;
  private String track_name;

  private String account_id;
  private String campaign_id;
  private String campaign_name;
  private String adgroup_id;
  private String adgroup_name;
  private String creative_id;
  private String creative_name;

  private String creative_components_info;
  private String element_info;

  private String csite;
  private String callback;
  private String request_id;
  /**
   * This field is separate from clickId, and each holds its own value.
   */
  private String click_id;
  private Long ts;
  private String appKey;
}
