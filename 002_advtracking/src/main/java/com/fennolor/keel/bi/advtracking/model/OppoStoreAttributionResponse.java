/*
 * Attribution query reply; code is a string, so it is compared as text, and data holds the
 * attribution found.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * OPPO 应用商店归因查询返回体，code 为 "20000" 表示成功，"60001" 表示查询不到数据
 */
@Data
public class OppoStoreAttributionResponse {
    private String code;
    private String msg;
    private OppoStoreAttributionResponseData data;
}
