/*
 * Maps three internal events to string platform codes with Chinese labels. fromValue resolves a
 * constant by internal event name, and getCode gives the string to report.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum ZhihuConversion {
	/** 激活 */
	INSTALL("install", FennolorEventEnum.INSTALL.getName(), "用户激活APP"),

	/** 注册 */
	REGISTER("reged", FennolorEventEnum.REGISTER.getName(), "用户注册APP"),

	/** 付费 */
	PAY("payment", FennolorEventEnum.PAY.getName(), "APP产生付费");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final String code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Matches on the internal event; "firstappopen" returns INSTALL, whose code is "install". A
	 * null or unlisted event returns null.
	 */
	public static ZhihuConversion fromValue(String zlEvent) {
		for (ZhihuConversion enumEven : ZhihuConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}

	ZhihuConversion(String code, String event, String desc) {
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
