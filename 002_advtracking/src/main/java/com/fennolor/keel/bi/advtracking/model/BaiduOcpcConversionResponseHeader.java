/*
 * Header of the OCPC upload reply; errors is a plain Object, so its shape is not fixed.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 百度 OCPC 转化上报返回体的 header
 */
@Data
public class BaiduOcpcConversionResponseHeader {
    private Integer status;
    private String desc;
    private Object errors;
}
