/*
 * Maps FennolorEventEnum names to this media's upper-case string conversion codes;
 * getCodeByZlEvent reads a map that the static block fills once.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 激活：APP_ACTIVATION，付费：APP_PAY，注册：REGISTERED
 */
public enum QihuSearchConversion {

    INSTALL("APP_ACTIVATION", FennolorEventEnum.INSTALL.getName(), "APP激活"),
    REGISTER("REGISTERED", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("APP_PAY", FennolorEventEnum.PAY.getName(), "APP付费");

    /**
     * The field is declared above the static block, so the map exists when the block fills it; a
     * repeated event name would keep only the last constant.
     */
    private final static Map<String, QihuSearchConversion> eventMap = new HashMap<>();

    static {
        for (QihuSearchConversion conversionEnum : QihuSearchConversion.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final String code;
    private final String event;
    private final String desc;

    QihuSearchConversion(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * The REGISTER event name gives REGISTER, whose code is REGISTERED; a null or unknown name
     * gives null.
     */
    public static QihuSearchConversion getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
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
