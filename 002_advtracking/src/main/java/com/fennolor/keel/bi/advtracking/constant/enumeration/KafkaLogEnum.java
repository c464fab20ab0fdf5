/*
 * Classifies an incoming log by its type string, with UNKOWN as the catch-all for anything not
 * listed.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * kafka日志类型
 * <p>
 * zlinappevent  应用内事件日志
 * deviceactive  设备激活日志
 * steplogreport
 * webevent      网页事件日志
 */
public enum KafkaLogEnum {

    /**
     * 应用内事件日志
     */
    ZLINAPPEVENT("zlinappevent", "青禾应用内事件日志"),

    /**
     * 设备激活日志
     */
    DEVICEACTIVE("deviceactive", "设备激活日志"),

    STEPLOGREPORT("steplogreport", "设备激活日志"),

    /**
     * 网页事件日志
     */
    WEBEVENT("webevent", "网页事件日志"),

    /**
     * 未知类型
     */
    UNKOWN("unknown", "未知日志，不做处理");

    private final String code;

    private final String desc;

    KafkaLogEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matches the type string exactly and with case; an unlisted string, null, a differently cased
     * value such as DeviceActive, and the literal unknown all return UNKOWN, so the result is
     * never null.
     */
    public static KafkaLogEnum fromValue(String value) {
        for (KafkaLogEnum kafkaLog : KafkaLogEnum.values()) {
            if (kafkaLog.code.equals(value)) {
                return kafkaLog;
            }
        }
        return UNKOWN;
    }

    public String getCode() {
        return code;
    }

}
