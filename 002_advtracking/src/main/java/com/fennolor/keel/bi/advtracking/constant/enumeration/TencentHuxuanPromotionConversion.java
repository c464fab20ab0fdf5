/*
 * Maps three internal events to Tencent promotion conversion codes. Each internal name is read
 * from FennolorEventEnum, so the two stay in step. fromValue finds a constant by internal name,
 * and getCode then gives the platform string.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 腾讯互选后链路创建推广计划转化类型
 *
 */
public enum TencentHuxuanPromotionConversion {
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
	 * Scans all three constants in order; "firstappopen" returns INSTALL, whose code is
	 * "ACTIVATE_APP". An unknown or null name returns null, because equals(null) is false.
	 */
	public static TencentHuxuanPromotionConversion fromValue(String name) {
		for (TencentHuxuanPromotionConversion enumEven : TencentHuxuanPromotionConversion.values()) {
			if (enumEven.name.equals(name)) {
				return enumEven;
			}
		}
		return null;
	}

	/**
	 * The platform code comes first in the arguments, but the internal name is stored in the field
	 * called name.
	 */
	TencentHuxuanPromotionConversion(String code, String name, String desc) {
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
