/*
 * Turns store attribution status code strings into constants that carry a Chinese description of
 * each outcome.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

// 错误码
public enum OppoStoreAttributionCode {

    OK("20000","成功"),
    /**
     * 60001 marks a call that succeeded but found no data, so it is neither the same outcome as OK
     * nor one of the error codes.
     */
    NOT_FOUND_DATA("60001","访问成功，查询不到数据"),
    SERVER_UNAVAILABLE("40000","暂不提供服务"),
    PARAM_ERROR("40001","请求参数不正确"),
    ENCRYPT_ERROR("40002","解密失败（请检查appsecret和加密方式是否使用正确）"),
    SIGNATURE_ERROR("40003","验签失败（请检查开发者私钥和加密方式是否使用正确）"),
    SERVER_INTERNAL_ERROR("50000","服务器内部错误");

    private final String code;
    private final String desc;

    OppoStoreAttributionCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Compares codes as strings, so "20000" gives OK, but "020000" or null gives null.
     */
    public static OppoStoreAttributionCode fromValue(String value) {
        for (OppoStoreAttributionCode attributionCode : OppoStoreAttributionCode.values()) {
            if (attributionCode.getCode().equals(value)) {
                return attributionCode;
            }
        }

        // 数据无法识别
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
