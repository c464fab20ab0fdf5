package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * OPPO 应用商店转化上报返回体，ret 为 0 表示成功
 */
@Data
public class OppoStoreConversionResponse {
    /**
     * Success is read from ret here, not from a code field.
     */
    private Integer ret;
    private String msg;
}
