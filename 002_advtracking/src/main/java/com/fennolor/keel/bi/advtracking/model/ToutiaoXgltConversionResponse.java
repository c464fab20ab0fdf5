package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 头条 xglt 转化上报返回体，code 为 0 表示成功
 */
@Data
public class ToutiaoXgltConversionResponse {
    private Integer code;
    private String ret;
    private String msg;
}
