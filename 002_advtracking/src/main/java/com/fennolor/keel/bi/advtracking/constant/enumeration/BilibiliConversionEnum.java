/*
 * Maps the install, register and pay event names from FennolorEventEnum to the upper-case string
 * codes of BilibiliConversionEnum. The static block fills eventMap when the class loads, and
 * getCodeByZlEvent reads it, returning null when the name has no entry.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

public enum BilibiliConversionEnum {


    INSTALL("APP_FIRST_ACTIVE", FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER("USER_REGISTER", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("USER_COST", FennolorEventEnum.PAY.getName(), "付费");

    private static final Map<String, BilibiliConversionEnum> eventMap = new HashMap<>();

    private final String code;

    private final String event;

    private final String desc;

    BilibiliConversionEnum(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public static BilibiliConversionEnum getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
    }

    static {
        // If two constants ever shared an event name, the later one would replace the earlier in
        // the map.
        for (BilibiliConversionEnum conversionEnum : BilibiliConversionEnum.values()) {
            eventMap.put(conversionEnum.event, conversionEnum);
        }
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
