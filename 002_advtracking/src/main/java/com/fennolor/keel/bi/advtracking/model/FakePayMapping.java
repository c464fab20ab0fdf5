/*
 * Pairs a minimum and maximum product amount with one callback amount.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class FakePayMapping {
  private Integer productAmountMin;
  private Integer productAmountMax;
  private Integer payCallbackAmount;
}
