/*
 * Conversion upload reply; the outcome is the numeric processCode, while code is only a string.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 网易有道转化上报返回体，processCode 为 0 表示成功
 */
@Data
public class NeteaseYoudaoConversionResponse {
    private Integer processCode;
    private String code;
    private String msg;
}
