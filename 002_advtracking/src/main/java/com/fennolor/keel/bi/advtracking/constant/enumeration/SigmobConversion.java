/*
 * Maps FennolorEventEnum names to this media's lower-case string conversion codes, found by a
 * linear scan over the constants.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum SigmobConversion {
    /**
     * The install event is coded as active, and its label reads 打开 rather than 激活.
     */
    INSTALL("active", FennolorEventEnum.INSTALL.getName(), "打开"),
    REGISTER("register", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("pay", FennolorEventEnum.PAY.getName(), "付费事件");

    private final String code;
    private final String event;
    private final String desc;

    SigmobConversion(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matches on event name. An unknown or null value returns null, and the REGISTER event name
     * gives REGISTER with code register.
     */
    public static SigmobConversion fromValue(String value) {
        for (SigmobConversion conversion : SigmobConversion.values()) {
            if(conversion.getEvent().equals(value)){
                return conversion;
            }
        }

        // 数据无法识别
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
