/*
 * Groups a platform code, a compiled version pattern, and lists of validation rules keyed by
 * string.
 */
package com.fennolor.keel.bi.advtracking.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import lombok.Data;

@Data
public class ClientVersion {
  private Integer platform;
  private Pattern versionRegex;
  /**
   * Starts as an empty map, so a fresh instance can be read without a null check.
   */
  private Map<String, List<ClientVersionValidation>> mediaValidations = new HashMap<>();
}
