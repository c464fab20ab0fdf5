/*
 * Pairs each constant with its stored lower-case text; compare against getValue, since name()
 * gives upper case such as PRECISION_MARKETING.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 媒体类别, media_platform_info.media_platform_category 的取值
 */
public enum MediaCategory {

    CPA("cpa"),
    PRECISION_MARKETING("precision_marketing");

    private final String value;

    MediaCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
