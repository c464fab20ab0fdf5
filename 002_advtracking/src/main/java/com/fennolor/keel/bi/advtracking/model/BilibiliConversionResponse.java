/*
 * Conversion upload reply; code is boxed, so a missing code stays null rather than 0.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * B站转化上报返回体，code 为 0 表示成功
 */
@Data
public class BilibiliConversionResponse {
    private Integer code;
    private String msg;
}
