/*
 * Conversion upload reply: a numeric code with ret and msg strings.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 星图转化上报返回体，code 为 0 表示成功
 */
@Data
public class XingtuConversionResponse {
    private Integer code;
    private String ret;
    private String msg;
}
