/*
 * Maps the install, register and pay event names from FennolorEventEnum to the numeric codes of
 * HonorConversion.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 荣耀转化类型
 */
public enum HonorConversion {

    INSTALL(10001, FennolorEventEnum.INSTALL.getName(), "激活"),

    REGISTER(10002, FennolorEventEnum.REGISTER.getName(), "注册"),

    PAY(10004, FennolorEventEnum.PAY.getName(), "付费");

    private final Integer code;

    private final String event;

    private final String desc;

    HonorConversion(Integer code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans in declaration order; the register name yields REGISTER with code 10002, while any
     * name outside the three yields null, which must be handled before getCode.
     */
    public static HonorConversion fromValue(String value) {
        for (HonorConversion conversion : HonorConversion.values()) {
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
