/*
 * Maps three internal events to string platform codes; the platform's register code equals the
 * internal name, while install and pay differ. fromValue resolves a constant by internal event
 * name.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum XimalayaConversion {
	/** 激活 */
	INSTALL("act", FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER("register", FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY("game_pay", FennolorEventEnum.PAY.getName(), "游戏付费-下载类");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final String code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Compares internal names, so "pay" returns PAY, whose code is "game_pay". A null or unknown
	 * event returns null.
	 */
	public static XimalayaConversion fromValue(String zlEvent) {
		for (XimalayaConversion enumEven : XimalayaConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}

	XimalayaConversion(String code, String event, String desc) {
		this.event = event;
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getEvent() {
		return event;
	}

	public String getDesc() {
		return desc;
	}
}
