/*
 * Conversion upload reply holding a numeric code and a message.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 搜狗搜索转化上报返回体，code 为 0 表示成功
 */
@Data
public class SougouSearchConversionResponse {
    private Integer code;
    private String message;
}
