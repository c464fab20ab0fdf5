package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 百度 web 事件的 eventValue，url 为落地页地址（含 bd_vid）
 */
@Data
public class BaiduWebEventValue {
    /**
     * The whole landing URL is kept, with bd_vid still inside its query.
     */
    private String url;
}
