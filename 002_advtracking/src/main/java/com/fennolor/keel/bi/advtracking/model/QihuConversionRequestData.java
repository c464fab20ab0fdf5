/*
 * Maps one conversion request to JSON with snake_case keys set through @JsonProperty, and nests a
 * single event detail object under data_detail.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class QihuConversionRequestData {
    /**
     * unix 时间戳
     */
    @JsonProperty("request_time")
    private Integer requestTime;

    @JsonProperty("data_industry")
    private String dataIndustry;

    @JsonProperty("data_detail")
    private QihuConversionRequestDataDetail dataDetail;
}
