/*
 * Conversion upload reply; type is a string, while data and errors stay untyped Objects.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 喜马拉雅转化上报返回体，type 为 SUCCESS 表示成功
 */
@Data
public class XimalayaConversionResponse {
    private String type;
    private String text;
    private Object data;
    private Object errors;
}
