/*
 * Three categories, each carrying its stored lower-case text; use getValue rather than name(),
 * e.g. COMPOSITE gives composite.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 项目渠道类别, project_channel.category 的取值
 */
public enum ProjectChannelCategory {

    UNION("union"),
    CPA("cpa"),
    COMPOSITE("composite");

    private final String value;

    ProjectChannelCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
