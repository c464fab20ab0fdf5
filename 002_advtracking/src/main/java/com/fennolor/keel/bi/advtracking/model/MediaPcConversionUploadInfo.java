/*
 * Holds the install time, promotion URL, callback, PC click id and extra text for one PC
 * conversion upload. Each setter returns the same object, so calls can be chained.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

@Data
public class MediaPcConversionUploadInfo {
    private Integer installTime;
    private String promotionUrl;
    private String callback;
    private String pcClickId;
    private String extra;

    public MediaPcConversionUploadInfo setInstallTime(Integer installTime) {
        this.installTime = installTime;
        return this;
    }

    public MediaPcConversionUploadInfo setPromotionUrl(String promotionUrl) {
        this.promotionUrl = promotionUrl;
        return this;
    }

    public MediaPcConversionUploadInfo setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public MediaPcConversionUploadInfo setPcClickId(String pcClickId) {
        this.pcClickId = pcClickId;
        return this;
    }

    public MediaPcConversionUploadInfo setExtra(String extra) {
        this.extra = extra;
        return this;
    }
}
