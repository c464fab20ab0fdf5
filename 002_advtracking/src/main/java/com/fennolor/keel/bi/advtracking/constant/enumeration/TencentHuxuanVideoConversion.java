/*
 * Maps the internal install, register and pay events to Tencent video-channel conversion codes.
 * The internal names are read from FennolorEventEnum. Callers resolve a constant with fromValue
 * and send getCode to the platform.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 腾讯互选后链路创建视频号转化类型
 *
 */
public enum TencentHuxuanVideoConversion {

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
	 * Linear search on the internal name; "register" returns REGISTER with code "REGISTER", and an
	 * unknown or null name yields null.
	 */
	public static TencentHuxuanVideoConversion fromValue(String name) {
		for (TencentHuxuanVideoConversion enumEven : TencentHuxuanVideoConversion.values()) {
			if (enumEven.name.equals(name)) {
				return enumEven;
			}
		}
		return null;
	}

	/**
	 * The argument order is code then internal name, the reverse of the field declarations, so new
	 * constants must list the platform code first.
	 */
	TencentHuxuanVideoConversion(String code, String name, String desc) {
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
