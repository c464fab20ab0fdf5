/*
 * Maps FennolorEventEnum names to this media's numeric conversion codes; getCodeByZlEvent looks
 * the name up in a map built once when the enum initializes, and getCode gives the number.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 网易云转化事件枚举
 */
public enum NeteaseMusicConversionEnum {

    /**
     * The codes do not follow declaration order: install is 0, register 7 and pay 4, so neither
     * ordinal() nor position can replace getCode().
     */
    INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER(7, FennolorEventEnum.REGISTER.getName(), "注册"),
    PAY(4, FennolorEventEnum.PAY.getName(), "付费");

    private final static Map<String, NeteaseMusicConversionEnum> eventMap = new HashMap<>();

    static {
        for (NeteaseMusicConversionEnum conversionEnum : NeteaseMusicConversionEnum.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final Integer code;
    private final String event;
    private final String desc;

    NeteaseMusicConversionEnum(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    public static NeteaseMusicConversionEnum getCodeByZlEvent(String zlEvent) {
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
