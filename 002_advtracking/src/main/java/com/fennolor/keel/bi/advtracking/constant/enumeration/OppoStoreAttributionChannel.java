/*
 * Decodes a store attribution channel code string into one of two constants.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

// 归因渠道
public enum OppoStoreAttributionChannel {

    UNION("1", "联运"),
    AD("3","广告");

    private final String code;
    private final String desc;

    OppoStoreAttributionChannel(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Uses an exact string match on the code: "1" gives UNION and "3" gives AD, while "2", " 1" or
     * null give null.
     */
    public static OppoStoreAttributionChannel fromValue(String value) {
        for (OppoStoreAttributionChannel attributionChannel : OppoStoreAttributionChannel.values()) {
            if (attributionChannel.getCode().equals(value)) {
                return attributionChannel;
            }
        }

        // 数据无法识别
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
