/*
 * Lists the log categories, each with a string code and a Chinese label; there is no lookup by
 * code, so callers read getCode directly.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum LogTypeEnum {

    ZLCLICK("zlclick", "广告点击日志"),
    ZLPCCLICK("zlpcclick", "PC广告点击日志"),
    ADEVENT("adevent", "设备安装日志"),
    /**
     * The code here, adnewdevice, differs from the constant name, so name() cannot stand in for
     * getCode().
     */
    ADNEWDEVICEID("adnewdevice", "新增设备（广告）日志"),
    REINSTALL("reinstall", "设备再安装日志"),
    NOTRACKNEWDEVICE("notracknewdevice", "未归因祖龙设备变动日志"),
    INAPPEVENT("inappevent", "应用内事件日志"),
    ADDEVICEID("addeviceid", "广告指标计算用到的设备关联日志"),
    BOOST_RANK_CHECK("boostrankcheck", "冲榜校验日志"),
    ADRETARGETING("adretargeting", "广告回流日志"),
    UNIQUEDEVICE("uniquedevice", "唯一设备日志");

    private final String code;
    private final String desc;

    LogTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
