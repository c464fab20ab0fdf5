package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 易宸 CPA 转化回调返回体，success 为 "true" 表示成功
 */
@Data
public class CpaYichenConversionResponse {
    /**
     * Compare this text to "true", since it is not a Boolean field.
     */
    private String success;
}
