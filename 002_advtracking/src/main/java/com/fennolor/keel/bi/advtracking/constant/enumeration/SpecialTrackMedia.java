/*
 * Each constant stores the label of the MediaEnum constant with the same name, and fromValue
 * resolves a label back to that constant.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 需要单独处理回传的渠道
 * XINGTU_CONVERT(xingtu_convert) : 星图（转化）
 */
public enum SpecialTrackMedia {

    XINGTU_CONVERT(MediaEnum.XINGTU_CONVERT.getDesc()),
    XINGTU(MediaEnum.XINGTU.getDesc()),
    CLJX(MediaEnum.CLJX.getDesc()),
    TENCENT_HUXUAN_VIDEO(MediaEnum.TENCENT_HUXUAN_VIDEO.getDesc()),
    TENCENT_HUXUAN_PROMOTION(MediaEnum.TENCENT_HUXUAN_PROMOTION.getDesc());

    private final String value;

    SpecialTrackMedia(String value) {
        this.value = value;
    }

    /**
     * Matches labels, not codes: "星图（转化）" gives XINGTU_CONVERT, whereas "xingtu_convert" returns
     * null.
     */
    public static SpecialTrackMedia fromValue(String value) {
        for (SpecialTrackMedia specialTrackMedia : SpecialTrackMedia.values()) {
            if (specialTrackMedia.value.equals(value)) {
                return specialTrackMedia;
            }
        }

        // 无特定策略，使用通用策略
        return null;
    }
}
