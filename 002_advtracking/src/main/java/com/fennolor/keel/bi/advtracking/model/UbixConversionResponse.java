/*
 * Conversion upload reply; the outcome field here is statusCode rather than code.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * Ubix 转化上报返回体，statusCode 为 0 表示成功
 */
@Data
public class UbixConversionResponse {
    private Integer statusCode;
    private String msg;
    private String ret;
}
