/*
 * Holds a URL, a package name, a retry count and a retry interval in milliseconds for an
 * attribution lookup.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class ToutiaoAttributionGetConfig {
    private Integer retryTimes;
    private Long retryIntervalMs;
    private String url;
    private String packageName;
}
