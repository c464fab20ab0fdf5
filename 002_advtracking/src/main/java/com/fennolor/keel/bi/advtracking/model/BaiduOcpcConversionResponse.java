package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 百度 OCPC 转化上报返回体，header.status 为 0 表示成功
 */
@Data
public class BaiduOcpcConversionResponse {
    /**
     * Only header is mapped, and a reply without one leaves it null.
     */
    private BaiduOcpcConversionResponseHeader header;
}
