/*
 * Jackson fills errorCode and errorMsg from either their own names or the aliases, and an absent
 * code leaves the Integer null.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

/**
 * 百度搜索转化回调返回体，errorCode 为 0 表示成功；也接受 snake_case 的 error_code/error_msg
 */
@Data
public class BaiduSearchConversionResponse {
    @JsonAlias("error_code")
    private Integer errorCode;
    @JsonAlias("error_msg")
    private String errorMsg;
}
