/*
 * Status codes for responses, each with a numeric code, an English desc and a Chinese msg. Codes
 * are grouped: 0 for success, 404 and 999 for request-level failures, the 40000s for parameter
 * errors and the 50000s for internal and device-storage failures.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum StatusCodeEnum {
    SUCCESS(0, "success", "成功"),

    NOT_FOUND(404, "not found", "请求地址不存在"),

    INVALID(999, "invalid", "非法请求"),





    PARAM_PROJECT_ID_NEED_ERROR(40000, "callback must contain project id", "未传projectId"),

    PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR(40001, "unknown media callback", "未知媒体回传"),

    PARAM_UNKNOWN_TRACK_ID_ERROR(40002, "unknown track id", "未知监测ID"),

    PARAM_UNKNOWN_IDFA_ERROR(40003, "unknown idfa", "未知IDFA"),

    PARAM_APPKEY_INVALID_ERROR(40004, "param appkey invalid error", "AppKey参数异常"),

    PARAM_PLATFORM_INVALID_ERROR(40005, "param platform invalid error", "平台参数异常"),

    PARAM_DEVICE_INFO_INVALID_ERROR(40006, "param device info invalid error", "设备参数异常"),




    /**
     * 50001 and 50002 cover the unique-device lookup and update failures; 50000 is the general
     * case.
     */
    SYSTEM_INTERNAL_ERROR(50000, "system internal error", "系统内部错误"),

    UNIQUE_DEVICE_GET_FAILED_ERROR(50001, "unique device get failed error", "唯一设备获取失败"),

    UNIQUE_DEVICE_UPDATE_FAILED_ERROR(50002, "unique device update failed error", "唯一设备更新失败");




    private final Integer code;
    private final String desc;
    private final String msg;

    /**
     * Takes a primitive int that is boxed into the Integer field, so getCode never returns null.
     */
    StatusCodeEnum(int code, String desc, String msg) {
        this.code = code;
        this.desc = desc;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getMsg() {
        return msg;
    }
}
