/*
 * Conversion upload reply; trace_id keeps the snake_case JSON key as its field name.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 腾讯转化上报返回体，code 为 0 表示成功
 */
@Data
public class TencentConversionResponse {
    private Integer code;
    private String message;
    private String trace_id;
}
