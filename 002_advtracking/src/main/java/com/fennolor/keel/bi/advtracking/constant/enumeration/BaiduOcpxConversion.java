/*
 * Maps internal event names to the string action codes of BaiduOcpxConversion, such as activate
 * for the install event. The code and event pairs match BaiduSearchConversionEnum, but lookup here
 * is a linear scan in fromValue instead of a prebuilt map.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 百度OCPX转化类型
 */
public enum BaiduOcpxConversion {

    /**
     * 激活
     **/
    INSTALL("activate", FennolorEventEnum.INSTALL.getName(), "激活"),

    /**
     * 注册
     */
    REGISTER("register", FennolorEventEnum.REGISTER.getName(), "注册"),

    /**
     * 付费
     **/
    PAY("orders", FennolorEventEnum.PAY.getName(), "付费"),

    /**
     * 客户自定义
     */
    CUSTOM("user_defined", "custom", "客户自定义");

    private final String code;

    private final String event;

    private final String desc;

    BaiduOcpxConversion(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null for an unmatched name; custom resolves to CUSTOM and so to the code
     * user_defined.
     */
    public static BaiduOcpxConversion fromValue(String value) {
        for (BaiduOcpxConversion conversion : BaiduOcpxConversion.values()) {
            if (conversion.event.equals(value)) {
                return conversion;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }

    public String getDesc() {
        return desc;
    }
}
