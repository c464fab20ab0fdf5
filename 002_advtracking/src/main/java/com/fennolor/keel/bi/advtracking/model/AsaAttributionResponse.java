/*
 * Holds one attribution lookup result; Lombok @Data generates its accessors, equals, hashCode and
 * toString, and every field is boxed, so it stays null when unset.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class AsaAttributionResponse {
  private Boolean attribution;
  private Long orgId;
  private Long campaignId;
  private String conversionType;
  private String clickDate;
  private String claimType;
  private Long adGroupId;
  private String countryOrRegion;
  private Long keywordId;
  private Long adId;
}
