package com.fennolor.keel.bi.advtracking.model;

import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 接口返回体
 * Setters return this for chaining. HttpUtil also stores the HTTP status of an outbound call in code.
 */
@Data
@Accessors(chain = true)
public class HttpResponse<T> {

    private Integer code;

    private String msg;

    private T data;

    public static <T> HttpResponse<T> success() {
        // data stays null. Chain setData when a payload is needed.
        return new HttpResponse<T>().setCode(StatusCodeEnum.SUCCESS.getCode()).setMsg(StatusCodeEnum.SUCCESS.getDesc());
    }

    /**
     * T is inferred from the assignment target. data is left null.
     */
    public static <T> HttpResponse<T> error(StatusCodeEnum statusCode) {
        return new HttpResponse<T>().setCode(statusCode.getCode()).setMsg(statusCode.getDesc());
    }
}
