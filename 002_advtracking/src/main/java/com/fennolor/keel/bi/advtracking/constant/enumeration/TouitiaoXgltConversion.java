/*
 * Gives integer platform codes for the install, register and pay internal events. fromValue
 * resolves a constant from an internal event name, and getCode returns the number to report.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum TouitiaoXgltConversion {
	/** 激活 */
	INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(2, FennolorEventEnum.PAY.getName(), "付费");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final Integer code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Linear scan on the internal event; "firstappopen" yields INSTALL with code 0. A null or
	 * unknown event returns null.
	 */
	public static TouitiaoXgltConversion fromValue(String zlEvent) {
		for (TouitiaoXgltConversion enumEven : TouitiaoXgltConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}

	/**
	 * The int code is boxed into the Integer field, so getCode is never null.
	 */
	TouitiaoXgltConversion(int code, String event, String desc) {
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
