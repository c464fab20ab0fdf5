/*
 * App store conversion upload reply holding a numeric code and msg text.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 华为应用商店转化上报返回体，code 为 0 表示成功
 */
@Data
public class HuaweiStoreConversionResponse {
    private Integer code;
    private String msg;
}
