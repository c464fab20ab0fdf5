/*
 * Maps integer platform codes to platforms with display descriptions, looked up by a linear scan.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum PlatformEnum {
    IOS(2, "iOS"),
    ANDROID(3, "安卓"),
    PC(4, "PC"),
    HARMONY(5, "鸿蒙"),
    UNKNOWN(9, "异常平台");

    PlatformEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    private final Integer code;

    private final String desc;

    /**
     * Returns null, not UNKNOWN, when no constant has the given code; for example, 1 or null
     * yields null.
     */
    public static PlatformEnum fromValue(Integer value) {
        PlatformEnum[] statusList = values();
        for (PlatformEnum status : statusList) {
            if (status.code.equals(value)) {
                return status;
            }
        }
        return null;
    }

    public String getDesc() {
        return desc;
    }
}
