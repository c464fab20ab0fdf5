/*
 * Defines registration as the only conversion of CpaYichenConversion, with the event name from
 * FennolorEventEnum and code 1. Looking up any other name through fromValue returns null, so
 * calling getCode on the result without a null check fails for install or pay events.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 溢辰转化类型
 */
public enum CpaYichenConversion {

    // 上报类型：1 注册
    REGISTER_APP(1, FennolorEventEnum.REGISTER.getName(), "注册");

    private final Integer code;

    private final String event;

    private final String desc;

    CpaYichenConversion(Integer code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public static CpaYichenConversion fromValue(String value) {
        for (CpaYichenConversion conversion : CpaYichenConversion.values()) {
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
