/*
 * Lists the attribution outcomes, each with a snake_case code string and a Chinese label. Only the
 * code has a getter, and this enum has no lookup from a code back to a constant.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 归因类型
 * AttributionTypeEnum.NONE,
 * AttributionTypeEnum.UPLOAD_INSTALL_ONLY,
 * AttributionTypeEnum.ATTRIBUTION_INSTALL,
 * AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE,
 * AttributionTypeEnum.RE_ATTRIBUTION,
 * AttributionTypeEnum.RE_ATTRIBUTION_CONDITIONED_UPLOAD,
 * AttributionTypeEnum.RE_INSTALL,
 * AttributionTypeEnum.RETARGETING
 */
public enum AttributionTypeEnum {
    //无需归因
    NONE("none", "无需归因"),
    //需上报激活&注册
    UPLOAD_INSTALL_ONLY("upload_install_only", "需上报激活&注册"),
    //首次归因（激活）
    ATTRIBUTION_INSTALL("attribution_install", "首次归因（激活）"),
    //首次归因（新增）
    ATTRIBUTION_NEW_DEVICE("attribution_new_device", "首次归因（新增）"),
    //再归因
    RE_ATTRIBUTION("reattribution", "再归因"),
    //再归因（条件上报）
    RE_ATTRIBUTION_CONDITIONED_UPLOAD("reattribution_conditioned_upload", "再归因（条件上报）"),
    //卸载重装
    RE_INSTALL("reinstall", "卸载重装"),
    //回流（不归因）
    RETARGETING("retargeting", "回流（不归因）");

    private final String code;
    private final String desc;

    AttributionTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * The code differs from the constant name, for example RE_ATTRIBUTION gives reattribution, so
     * Enum.valueOf on a code string throws IllegalArgumentException instead of finding the
     * constant.
     */
    public String getCode() {
        return code;
    }
}
