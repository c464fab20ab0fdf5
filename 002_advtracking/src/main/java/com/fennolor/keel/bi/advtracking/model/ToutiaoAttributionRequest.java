/*
 * Attribution query body; @Accessors(chain = true) makes each setter return this so calls can be
 * chained, and packageName is written as package_name.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 头条归因查询请求体，按 JSON 发送
 */
@Data
@Accessors(chain = true)
public class ToutiaoAttributionRequest {
    private String platform;
    @JsonProperty("package_name")
    private String packageName;
    private String idfv;
}
