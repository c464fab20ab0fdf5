/*
 * Conversion upload reply with a numeric code, a message and an untyped data payload.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 荣耀转化上报返回体，code 为 0 表示成功
 */
@Data
public class HonorConversionResponse {
    private Integer code;
    private String message;
    private Object data;
}
