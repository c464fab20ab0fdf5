/*
 * Translates an internal platform value into the numeric platform code of BaiduOcpcPlatform. Each
 * constant stores the string form of a PlatformEnum code, and fromValue matches the caller's
 * string against it.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 百度OCPC平台类型
 */
public enum BaiduOcpcPlatform {

    /**
     * Android
     */
    ANDROID(0, PlatformEnum.ANDROID.getCode().toString(), "Android"),

    /**
     * iOS
     */
    IOS(1, PlatformEnum.IOS.getCode().toString(), "iOS"),

    /**
     * PC
     */
    PC(2, PlatformEnum.PC.getCode().toString(), "PC"),

    /**
     * 其他
     */
    OTHER(2, PlatformEnum.UNKNOWN.getCode().toString(), "其他");

    private final Integer code;

    private final String zlPlatform;

    private final String desc;

    BaiduOcpcPlatform(int code, String zlPlatform, String desc) {
        this.code = code;
        this.zlPlatform = zlPlatform;
        this.desc = desc;
    }

    /**
     * Any string that matches no constant falls back to OTHER, whose code 2 is the same number PC
     * has, so the result is never null.
     */
    public static BaiduOcpcPlatform fromValue(String value) {
        for (BaiduOcpcPlatform conversion : BaiduOcpcPlatform.values()) {
            if (conversion.zlPlatform.equals(value)) {
                return conversion;
            }
        }
        return OTHER;
    }

    public Integer getCode() {
        return code;
    }

    public String getZlPlatform() {
        return zlPlatform;
    }

    public String getDesc() {
        return desc;
    }
}
