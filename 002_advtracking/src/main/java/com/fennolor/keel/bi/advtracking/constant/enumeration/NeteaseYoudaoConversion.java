/*
 * Maps FennolorEventEnum names to this media's string conversion codes, found by a linear scan in
 * fromValue rather than through a map.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum NeteaseYoudaoConversion {
    INSTALL("activate", FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER("register", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("purchase", FennolorEventEnum.PAY.getName(), "购买");

    private final String code;
    private final String event;
    private final String desc;

    NeteaseYoudaoConversion(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Compares each constant's event name against value and returns the first match. A null or
     * unknown value matches nothing and yields null, while the PAY event name gives PAY, whose
     * code is purchase.
     */
    public static NeteaseYoudaoConversion fromValue(String value) {
        for (NeteaseYoudaoConversion conversion : NeteaseYoudaoConversion.values()) {
            if (conversion.getEvent().equals(value)) {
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
