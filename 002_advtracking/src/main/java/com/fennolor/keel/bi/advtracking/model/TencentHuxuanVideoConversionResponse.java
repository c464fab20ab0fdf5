/*
 * Video conversion upload reply with code, message and camelCase traceId fields.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 腾讯互选视频转化上报返回体，code 为 0 表示成功
 */
@Data
public class TencentHuxuanVideoConversionResponse {
    private Integer code;
    private String message;
    private String traceId;
}
