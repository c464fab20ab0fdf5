/*
 * Error part of the app store's token reply: a numeric code plus msg.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 华为应用商店获取 token 失败时返回的错误信息
 */
@Data
public class HuaweiStoreOAuthTokenResponseRet {
    private Integer code;
    private String msg;
}
