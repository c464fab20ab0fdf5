/*
 * Maps FennolorEventEnum names to this media's upper-case string conversion codes through a map
 * that the static block fills once.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

public enum SougouSearchConversion {

    INSTALL("ACTIVATE_APP", FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER("REGISTER", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("PURCHASE", FennolorEventEnum.PAY.getName(), "付费");

    /**
     * The map field comes before the static block in source order, which is what lets the block
     * put entries into it.
     */
    private final static Map<String, SougouSearchConversion> eventMap = new HashMap<>();

    static {
        for (SougouSearchConversion conversionEnum : SougouSearchConversion.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final String code;
    private final String event;
    private final String desc;

    SougouSearchConversion(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Null or unknown names return null; the INSTALL event name gives INSTALL with code
     * ACTIVATE_APP.
     */
    public static SougouSearchConversion getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
    }

    public String getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }

}
