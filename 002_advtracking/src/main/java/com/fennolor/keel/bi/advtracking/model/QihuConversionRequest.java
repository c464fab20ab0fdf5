/*
 * Conversion upload body that wraps its whole payload under a single data field.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 360 转化上报请求体
 */
@Data
public class QihuConversionRequest {
    private QihuConversionRequestData data;
}
