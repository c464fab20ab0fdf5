/*
 * Conversion upload reply with a numeric errno and a string error.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 360 转化上报返回体，errno 为 0 表示成功
 */
@Data
public class QihuConversionResponse {
    private Integer errno;
    private String error;
}
