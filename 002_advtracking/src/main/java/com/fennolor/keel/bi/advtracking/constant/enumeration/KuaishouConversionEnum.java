/*
 * Translates FennolorEventEnum names into this media's numeric conversion codes: a caller passes
 * an event name to getCodeByZlEvent and reads getCode from the constant it returns, with the
 * lookup map built once when the enum class initializes.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 快手转化事件枚举
 */
public enum KuaishouConversionEnum {
    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER(2, FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY(3, FennolorEventEnum.PAY.getName(), "付费");

    private final static Map<String, KuaishouConversionEnum> eventMap = new HashMap<>();

    static {
        for (KuaishouConversionEnum conversionEnum : KuaishouConversionEnum.values()) {
            // If two constants shared an event name, the later one would replace the earlier
            // entry.
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final Integer code;
    private final String event;
    private final String desc;

    KuaishouConversionEnum(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Gives null for an unknown or null name; the PAY event name yields PAY, whose code is 3.
     */
    public static KuaishouConversionEnum getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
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
