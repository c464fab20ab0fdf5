/*
 * Maps FennolorEventEnum names to this media's numeric conversion codes through a map built when
 * the enum initializes. Callers read the code with getCodeByZlEvent(name).getCode() after checking
 * the result for null.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 激活1  注册27     支付1000
 */
public enum ShenmaConversion {
    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),
    /**
     * Because this constant is named REGISTER_APP, valueOf("REGISTER") throws
     * IllegalArgumentException on this enum.
     */
    REGISTER_APP(27, FennolorEventEnum.REGISTER.getName(), "注册（应用类）"),
    PAY(1000, FennolorEventEnum.PAY.getName(), "付费");

    private final static Map<String, ShenmaConversion> eventMap = new HashMap<>();

    static {
        for (ShenmaConversion conversionEnum : ShenmaConversion.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final Integer code;
    private final String event;
    private final String desc;

    ShenmaConversion(Integer code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Null or unknown names give null; the PAY event name gives PAY with code 1000.
     */
    public static ShenmaConversion getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
    }

    public Integer getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }
}
