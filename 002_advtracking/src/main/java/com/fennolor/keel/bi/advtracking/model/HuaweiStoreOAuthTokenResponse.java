/*
 * Holds a token response: Jackson maps the snake_case keys onto the token and expiry fields, plus
 * a nested ret object.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class HuaweiStoreOAuthTokenResponse {
  @JsonProperty("access_token")
  private String accessToken;
  @JsonProperty("expires_in")
  private Long expiresIn;

  private HuaweiStoreOAuthTokenResponseRet ret;

  /**
   * Lombok generates no setter where one is already written, so these carry the JSON names for
   * Jackson.
   */
  @JsonProperty("access_token")
  public void setAccessToken(final String accessToken) {
    this.accessToken = accessToken;
  }

  @JsonProperty("expires_in")
  public void setExpiresIn(final Long expiresIn) {
    this.expiresIn = expiresIn;
  }
}
