/*
 * Holds the reply's status and message; a missing status stays null.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 爱奇艺转化上报返回体，status 为 200 表示成功
 */
@Data
public class AiqiyiConversionResponse {
    private Integer status;
    private String message;
}
