package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 快手广告转化返回体
 */
@Data
public class KuaishouConversionResponse {
    /**
     * 是否上传成功
     */
    private int result;
    //成功则为空，失败为error message
    private String error_msg;

}
