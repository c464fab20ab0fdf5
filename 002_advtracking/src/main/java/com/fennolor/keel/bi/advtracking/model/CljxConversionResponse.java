/*
 * Conversion upload reply; Jackson's @JsonAlias also lets errorMsg bind from the error_msg key.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

/**
 * 磁力聚星转化上报返回体，result 为 1 表示成功
 */
@Data
public class CljxConversionResponse {
    private Integer result;
    @JsonAlias("error_msg")
    private String errorMsg;
}
