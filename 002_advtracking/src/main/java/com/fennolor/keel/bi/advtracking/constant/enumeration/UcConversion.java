/*
 * Maps the install, register and pay internal events to integer platform codes. The register
 * constant is named REGISTER_APP, but it carries the shared "register" internal name.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum UcConversion {
	/** 激活 */
	INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER_APP(27, FennolorEventEnum.REGISTER.getName(), "注册（应用类）"),

	/** 付费 */
	PAY(1000, FennolorEventEnum.PAY.getName(), "付费");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final Integer code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Matches on the internal event, not the constant name, so "register" returns REGISTER_APP
	 * with code 27. An unknown or null event returns null.
	 */
	public static UcConversion fromValue(String zlEvent) {
		for (UcConversion enumEven : UcConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}

	UcConversion(Integer code, String event, String desc) {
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
