/*
 * Maps the install, register and pay internal events to integer platform codes 411 to 413, with
 * labels for app conversions. fromValue resolves a constant from the internal event name.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum XhsConversion {
	/** 激活 */
	INSTALL(411, FennolorEventEnum.INSTALL.getName(), "APP激活"),

	/** 注册 */
	REGISTER(412, FennolorEventEnum.REGISTER.getName(), "APP注册"),

	/** 付费 */
	PAY(413, FennolorEventEnum.PAY.getName(), "APP付费");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final Integer code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Linear scan on the internal event; "firstappopen" returns INSTALL with code 411. No match,
	 * including null input, returns null.
	 */
	public static XhsConversion fromValue(String name) {
		for (XhsConversion enumEven : XhsConversion.values()) {
			if (enumEven.event.equals(name)) {
				return enumEven;
			}
		}
		return null;
	}

	XhsConversion(Integer code, String event, String desc) {
		this.event = event;
		this.code = code;
		this.desc = desc;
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
