/*
 * Conversion upload reply; unlike the replies that signal success with 0, code is checked
 * differently here.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 网易云音乐转化上报返回体，code 为 200 表示成功
 */
@Data
public class NeteaseMusicConversionResponse {
    private Integer code;
    private String msg;
}
