/*
 * Maps internal event names to the string callback codes listed in the header, for example the
 * register event to register and custom to user_defined. The static block comes after the
 * constants and eventMap, so it fills the map once at class load and getCodeByZlEvent is a single
 * hash lookup.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 百度搜索转化类型 回传参数
 * 激活_activate,
 * 注册_register,
 * 付费_orders,
 * 客户自定义_user_defined,
 */
public enum BaiduSearchConversionEnum {
    INSTALL("activate", FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER("register", FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY("orders", FennolorEventEnum.PAY.getName(), "付费"),
    CUSTOM("user_defined", "custom", "客户自定义");
    private static final Map<String, BaiduSearchConversionEnum> eventMap = new HashMap<>();

    private final String code;

    private final String event;

    private final String desc;

    BaiduSearchConversionEnum(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown or null name; no constant serves as a default.
     */
    public static BaiduSearchConversionEnum getCodeByZlEvent(String zlEvent) {
        return eventMap.get(zlEvent);
    }

    static {
        for (BaiduSearchConversionEnum conversionEnum : BaiduSearchConversionEnum.values()) {
            eventMap.put(conversionEnum.event, conversionEnum);
        }
    }


}
