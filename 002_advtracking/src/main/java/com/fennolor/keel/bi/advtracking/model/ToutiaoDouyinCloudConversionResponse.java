/*
 * Cloud conversion upload reply with a numeric code plus ret and msg strings.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 头条抖音云转化上报返回体，code 为 0 表示成功
 */
@Data
public class ToutiaoDouyinCloudConversionResponse {
    private Integer code;
    private String ret;
    private String msg;
}
