/*
 * Conversion upload reply holding a numeric code and msg text.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 小红书转化上报返回体，code 为 0 表示成功
 */
@Data
public class XhsConversionResponse {
    private Integer code;
    private String msg;
}
