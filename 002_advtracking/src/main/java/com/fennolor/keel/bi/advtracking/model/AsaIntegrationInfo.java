/*
 * Holds integration settings: a lookup URL, an on/off flag, two window sizes, a retry count and a
 * retry interval, all nullable.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class AsaIntegrationInfo {
  private String attributionGetUrl;
  private Boolean asaIntegration;
  private Integer asaIntegrationClickWindow;
  private Integer asaIntegrationReInstallWindow;
  private Integer retryTimes;
  private Integer retryIntervalMs;
}
