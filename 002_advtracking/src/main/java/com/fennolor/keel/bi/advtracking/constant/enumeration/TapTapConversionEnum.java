package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * TapTap转化事件枚举
 */
public enum TapTapConversionEnum {

    INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER(2, FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY(3, FennolorEventEnum.PAY.getName(), "付费（多次）"),
    /**
     * Unlike the others, this event name is the literal "key_behaviors" rather than a
     * FennolorEventEnum name. It must not clash with one, or the map entry would be overwritten.
     */
    KEY_BEHAVIORS(6, "key_behaviors", "关键事件");

    /**
     * Built from every constant, so "key_behaviors" also resolves. Unknown or null events give
     * null.
     */
    private final static Map<String, TapTapConversionEnum> eventMap = new HashMap<>();

    static {
        for (TapTapConversionEnum conversionEnum : TapTapConversionEnum.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final Integer code;
    private final String event;
    private final String desc;

    TapTapConversionEnum(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public static TapTapConversionEnum getCodeByZlEvent(String zlEvent) {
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
