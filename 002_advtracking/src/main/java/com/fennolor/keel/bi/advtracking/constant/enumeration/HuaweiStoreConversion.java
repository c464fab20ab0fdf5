/*
 * Maps internal event names to the numeric conversion types of HuaweiStoreConversion; the codes
 * follow no order, with register at 7 and pay at 4.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 华为应用商店转化类型
 */
public enum HuaweiStoreConversion {

    /**
     * 应用激活
     */
    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "应用激活"),

    /**
     * 注册
     */
    REGISTER_APP(7, FennolorEventEnum.REGISTER.getName(), "注册"),

    /**
     * 付费
     */
    PAY(4, FennolorEventEnum.PAY.getName(), "付费");

    private final Integer code;

    private final String event;

    private final String desc;

    HuaweiStoreConversion(Integer code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Finds the constant whose event equals the argument by scanning values(); for example the pay
     * event name gives PAY and so code 4, and an unknown name gives null.
     */
    public static HuaweiStoreConversion fromValue(String value) {
        for (HuaweiStoreConversion conversion : HuaweiStoreConversion.values()) {
            if (conversion.event.equals(value)) {
                return conversion;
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
