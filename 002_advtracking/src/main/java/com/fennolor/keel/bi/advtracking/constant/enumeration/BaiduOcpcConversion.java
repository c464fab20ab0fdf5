/*
 * Pairs internal event names with the numeric conversion types of BaiduOcpcConversion, most names
 * taken from FennolorEventEnum and CUSTOM using the literal name custom. fromValue turns an event
 * name into its constant by a linear scan, and getCode then gives that constant's number.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 百度OCPC转化类型
 */
public enum BaiduOcpcConversion {

    /**
     * 表单提交成功
     */
    FORM_SUBMIT_SUCCESS(3, FennolorEventEnum.FORM_SUBMIT_SUCCESS.getName(), "表单提交成功"),

    /**
     * 激活
     */
    INSTALL(4, FennolorEventEnum.INSTALL.getName(), "激活"),

    /**
     * 表单按钮点击
     */
    FORM_BUTTON_CLICK(5, FennolorEventEnum.FORM_BUTTON_CLICK.getName(), "表单按钮点击"),

    /**
     * 下载（预约）按钮点击
     */
    DOWNLOAD_BUTTON_CLICK(6, FennolorEventEnum.DOWNLOAD_BUTTON_CLICK.getName(), "下载（预约）按钮点击"),

    /**
     * 注册
     */
    REGISTER(25, FennolorEventEnum.REGISTER.getName(), "注册"),

    /**
     * 付费
     **/
    PAY(26, FennolorEventEnum.PAY.getName(), "付费"),

    /**
     * 客户自定义
     */
    CUSTOM(27, "custom", "客户自定义"),

    /**
     * 登录
     */
    LOGIN(49, FennolorEventEnum.LOGIN.getName(), "登录（注册激活后登录）");


    private final Integer code;

    private final String event;

    private final String desc;

    BaiduOcpcConversion(int code, String event, String desc) {
        this.event = event;
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans in declaration order and returns the first constant whose event equals the argument;
     * an unmatched name returns null rather than a fallback, while custom resolves to CUSTOM with
     * code 27.
     */
    public static BaiduOcpcConversion fromValue(String value) {
        for (BaiduOcpcConversion conversion : BaiduOcpcConversion.values()) {
            if (conversion.event.equals(value)) {
                return conversion;
            }
        }
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }

    public String getDesc() {
        return desc;
    }
}
