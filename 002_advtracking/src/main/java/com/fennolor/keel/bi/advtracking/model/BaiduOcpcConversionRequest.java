/*
 * OCPC upload body pairing a token with the list of conversions to report.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

import java.util.List;

/**
 * 百度 OCPC 转化上报请求体
 */
@Data
public class BaiduOcpcConversionRequest {
    private String token;
    private List<BaiduOcpcConversionData> conversionTypes;
}
