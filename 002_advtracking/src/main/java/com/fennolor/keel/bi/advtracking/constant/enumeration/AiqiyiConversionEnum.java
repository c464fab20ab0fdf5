/*
 * Maps internal event names to the numeric conversion codes of AiqiyiConversionEnum, taking each
 * event name from FennolorEventEnum rather than repeating the literal. A static block indexes
 * every constant by event into eventMap once at class load, after the constants and the map exist,
 * and getCodeByZlEvent answers from that map.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 爱奇艺数据上报转化类型
 */
public enum AiqiyiConversionEnum {
    INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),

    REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),

    PAY(17, FennolorEventEnum.PAY.getName(), "付费");

    private static final Map<String, AiqiyiConversionEnum> eventMap = new HashMap<>();

    private final Integer code;

    private final String event;

    private final String desc;

    AiqiyiConversionEnum(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns the constant, not the number, and returns null for an unknown or null name, so check
     * the result before calling getCode.
     */
    public static AiqiyiConversionEnum getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
    }

    static {
        for (AiqiyiConversionEnum conversionEnum : AiqiyiConversionEnum.values()) {
            eventMap.put(conversionEnum.event, conversionEnum);
        }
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
