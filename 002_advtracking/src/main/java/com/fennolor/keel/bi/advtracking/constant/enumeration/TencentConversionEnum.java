/*
 * Maps FennolorEventEnum names to this media's string conversion codes for install, register, role
 * creation, tutorial completion and pay. Lookup goes through a map built once when the enum
 * initializes.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯广告转化事件枚举
 */
public enum TencentConversionEnum {

    INSTALL("ACTIVATE_APP", FennolorEventEnum.INSTALL.getName(), "激活"),
    REGISTER("REGISTER", FennolorEventEnum.REGISTER.getName(), "注册"),
    CREATE_ROLE("CREATE_ROLE", FennolorEventEnum.CREATE_ROLE.getName(), "创建角色"),
    TUTORIAL_FINISH("TUTORIAL_FINISH", FennolorEventEnum.TUTORIAL_FINISH.getName(), "完成新手教程"),
    PAY("PURCHASE", FennolorEventEnum.PAY.getName(), "付费");

    /**
     * Holds one entry per event name; if two constants shared a name, the one declared later would
     * replace the earlier.
     */
    private final static Map<String, TencentConversionEnum> eventMap = new HashMap<>();

    static {
        for (TencentConversionEnum conversionEnum : TencentConversionEnum.values()) {
            eventMap.put(conversionEnum.getEvent(), conversionEnum);
        }
    }

    private final String code;
    private final String event;
    private final String desc;

    TencentConversionEnum(String code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null for a null or unknown name; the CREATE_ROLE event name gives CREATE_ROLE, and
     * the PAY event name gives the code PURCHASE.
     */
    public static TencentConversionEnum getCodeByZlEvent(String zlEvent) {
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
