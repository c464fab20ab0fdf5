/*
 * Maps FennolorEventEnum names to this store's numeric conversion codes; fromValue scans the
 * constants and compares event names, not codes.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * OPPO商店
 */
public enum OppoStoreConversion {
    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),
    /**
     * Because this constant is named REGISTER_APP rather than REGISTER, valueOf("REGISTER") on
     * this enum throws IllegalArgumentException.
     */
    REGISTER_APP(2, FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY(7, FennolorEventEnum.PAY.getName(), "付费");

    private final Integer code;
    private final String event;
    private final String desc;

    OppoStoreConversion(Integer code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Takes an event name, not a code: the PAY event name gives PAY with code 7, and null gives
     * null.
     */
    public static OppoStoreConversion fromValue(String value) {
        for (OppoStoreConversion conversion : OppoStoreConversion.values()) {
            if (conversion.getEvent().equals(value)) {
                return conversion;
            }
        }

        // 数据无法识别
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }

    public String getDesc() {
        return desc;
    }
}
