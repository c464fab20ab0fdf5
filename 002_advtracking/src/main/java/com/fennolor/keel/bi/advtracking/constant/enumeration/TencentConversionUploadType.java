/*
 * A single upload mode whose getValue gives the configured text user_action_set; the constant name
 * differs only in letter case.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 腾讯转化回传方式, 项目配置 &lt;conversion upload_type&gt; 的取值
 */
public enum TencentConversionUploadType {

    USER_ACTION_SET("user_action_set");

    private final String value;

    TencentConversionUploadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
