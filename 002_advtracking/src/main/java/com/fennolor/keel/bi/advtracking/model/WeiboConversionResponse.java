/*
 * Conversion upload reply pairing a numeric code with a result string.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 微博转化上报返回体，code 为 0 表示成功
 */
@Data
public class WeiboConversionResponse {
    private Integer code;
    private String result;
}
