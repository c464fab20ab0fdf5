/*
 * Maps the install, register and pay internal events to integer codes 0 to 2, resolved through
 * fromValue.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 星图图文转化code
 *
 */
public enum XingtuXgltConversion {
	/** 激活 */
	INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(2, FennolorEventEnum.PAY.getName(), "付费");

	private final Integer code;
	private final String event;
	private final String desc;

	XingtuXgltConversion(int code, String event, String desc) {
		this.event = event;
		this.code = code;
		this.desc = desc;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Scans the constants for a matching internal event; "pay" returns PAY with code 2, and null
	 * or an unknown name returns null.
	 */
	public static XingtuXgltConversion fromValue(String zlEvent) {
		for (XingtuXgltConversion enumEven : XingtuXgltConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}
}
