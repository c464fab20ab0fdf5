/*
 * Holds one app's message callback ratio settings as a Lombok data bean; Lombok supplies
 * accessors, equality and hashing, while toString is written by hand.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 类描述：应用-消息回传比配置信息
 */
@Data
public class AppPayCallbackRatioInfo {

    private String appKey;
    private Boolean appPayCallbackRatioState;       //消息回传比开关
    private Double appPayCallbackRatio;             //消息回传比
    private Integer appPayCallbackRatioMinValue;    //消息回传比中保留的最小金额

    /**
     * Replaces the Lombok-generated toString and prints the four fields in a fixed order; a null
     * field prints as the text null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AppPayCallbackRatioInfo [");
        sb.append("appKey=").append(appKey);
        sb.append(", appPayCallbackRatioState=").append(appPayCallbackRatioState);
        sb.append(", appPayCallbackRatio=").append(appPayCallbackRatio);
        sb.append(", appPayCallbackRatioMinValue=").append(appPayCallbackRatioMinValue);
        sb.append(']');
        return sb.toString();
    }
}
