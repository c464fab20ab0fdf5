/*
 * Describes one conversion event for JSON: the click id and event name keep their field names as
 * keys, while the time and parameters use snake_case.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Map;

@Data
public class QihuConversionRequestDataDetail {
    private String qhclickid;
    private String event;
    /**
     * unix 时间戳
     */
    @JsonProperty("event_time")
    private Integer eventTime;

    @JsonProperty("event_param")
    private Map<String, Object> eventParam;
}
