/*
 * Binds an AppsFlyer event request body to Java through Jackson, where each JsonProperty maps a
 * snake_case JSON key to a camelCase field; timestamp and ip keep their own names. Nested classes
 * model the event parameters object and each device id entry.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class AppsFlyerPcEventRequest {
    private Long timestamp;

    @JsonProperty("request_id")
    private String requestId;
    private String ip;

    @JsonProperty("user_agent")
    private String userAgent;

    @JsonProperty("device_os_version")
    private String deviceOsVersion;

    @JsonProperty("device_model")
    private String deviceModel;

    @JsonProperty("device_ids")
    private List<DeviceId> deviceIds;

    @JsonProperty("limit_ad_tracking")
    private Boolean limitAdTracking;

    @JsonProperty("customer_user_id")
    private String customerUserId;

    @JsonProperty("app_version")
    private String appVersion;

    @JsonProperty("event_name")
    private String eventName;

    @JsonProperty("event_parameters")
    private EventParameters eventParameters;

    /**
     * Typed as a String, unlike event_parameters, so its content stays unparsed text here.
     */
    @JsonProperty("event_custom_parameters")
    private String eventCustomParameters;

    @Data
    public static class EventParameters {

        /**
         * Declared as the abstract Number, so Jackson picks the concrete type from the JSON value,
         * such as Integer for 30 or Double for 30.5.
         */
        @JsonProperty("af_duration_seconds")
        private Number afDurationSeconds;

        @JsonProperty("af_revenue")
        private Double afRevenue;

        @JsonProperty("af_price")
        private Double afPrice;

        @JsonProperty("af_currency")
        private String afCurrency;
    }

    @Data
    public static class DeviceId {
        private String type;
        private String value;
    }
}
