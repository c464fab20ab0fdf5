/*
 * Maps the install, register and pay event names from FennolorEventEnum to the numeric codes 1, 2
 * and 3 of CljxConversion. fromValue scans the constants in declaration order and returns the one
 * whose event matches, so any event name outside these three gives null.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 磁力金萱转化类型
 */
public enum CljxConversion {

    /**
     * 激活
     **/
    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),

    /**
     * 注册
     */
    REGISTER(2, FennolorEventEnum.REGISTER.getName(), "注册"),

    /**
     * 付费
     **/
    PAY(3, FennolorEventEnum.PAY.getName(), "付费");

    private final Integer code;

    private final String event;

    private final String desc;

    CljxConversion(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public static CljxConversion fromValue(String value) {
        for (CljxConversion cljxConversion : CljxConversion.values()) {
            if (cljxConversion.event.equals(value)) {
                return cljxConversion;
            }
        }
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
