/*
 * Names the device identifier fields, each by a lowercase key such as idfa or ipua. A static block
 * indexes every constant by that key once at class load, and getEnumByField resolves a key through
 * that map.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备标识字段
 */
public enum DeviceInfoEnum {

    IDFA("idfa"),

    CAID1("caid1"),

    CAID2("caid2"),

    IMEI("imei"),

    OAID("oaid"),

    ANDROIDID("androidid"),

    //ip地址与userAgent
    IPUA("ipua"),

    //clickid的md5
    CLIDMD5("clidmd5"),

    ASATOKEN("asatoken"),

    TOUTIAO("toutiao"),

    CPA("cpa"),

    // 未匹配到字段时的缺省值
    NONE("none");

    private static final Map<String, DeviceInfoEnum> enumMap = new HashMap<>();

    private final String field;

    DeviceInfoEnum(String field) {
        this.field = field;
    }

    static {
        for (DeviceInfoEnum deviceInfo : DeviceInfoEnum.values()) {
            enumMap.put(deviceInfo.field, deviceInfo);
        }
    }

    public String getField() {
        return field;
    }

    /**
     * Never returns null: an unknown key, a key in other case such as IDFA, or null all fall back
     * to NONE.
     */
    public static DeviceInfoEnum getEnumByField(String field) {
        DeviceInfoEnum deviceInfo = enumMap.get(field);
        if (deviceInfo == null) {
            return NONE;
        }
        return deviceInfo;
    }
}
