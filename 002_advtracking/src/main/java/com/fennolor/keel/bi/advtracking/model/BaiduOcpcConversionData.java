/*
 * Lombok data holder for one conversion record; every field is boxed and nullable.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class BaiduOcpcConversionData {
  private String logidUrl;
  private Integer deviceType;
  private Integer newType;
  private Integer convertValue;
}
