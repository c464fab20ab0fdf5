/*
 * Maps three internal events to the platform conversion codes used when creating PC promotion
 * plans. The internal names come from FennolorEventEnum, and lookups go through fromValue.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * pc原生后链路创建推广计划转化类型
 *
 */
public enum TencentPcConversion {
	/**
	 * 安装
	 */
	INSTALL("ACTIVATE_APP", FennolorEventEnum.INSTALL.getName(), "激活"),

	/**
	 * 注册
	 */
	REGISTER("REGISTER", FennolorEventEnum.REGISTER.getName(), "注册"),

	/**
	 * 付费
	 */
	PAY("PURCHASE", FennolorEventEnum.PAY.getName(), "付费");

	/**
	 * 内部事件名称
	 */
	private final String name;

	/**
	 * 平台的code
	 */
	private final String code;

	private final String desc;

	/**
	 * Matches on the internal name; "pay" returns PAY, whose code is "PURCHASE". A null or
	 * unlisted name returns null.
	 */
	public static TencentPcConversion fromValue(String name) {
		for (TencentPcConversion enumEven : TencentPcConversion.values()) {
			if (enumEven.name.equals(name)) {
				return enumEven;
			}
		}
		return null;
	}

	/**
	 * The platform code is the first argument and the internal event name the second.
	 */
	TencentPcConversion(String code, String name, String desc) {
		this.name = name;
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getEvent() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
