/*
 * Maps the install, register, pay and key-behavior internal events to integer platform codes.
 * fromValue resolves a constant from the internal event name, and getCode returns the code to
 * report.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum ToutiaoDouyinCloudConversion {
	/** 激活 */
	INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(2, FennolorEventEnum.PAY.getName(), "付费"),

	/** 关键行为 */
	KEY_BEHAVIORS(25, FennolorEventEnum.KEY_BEHAVIORS.getName(), "关键行为");

	/** 内部事件名称 */
	private final String event;

	/** 平台的code */
	private final Integer code;

	/** 中文描述 */
	private final String desc;

	/**
	 * Linear scan over the four constants; "key_behaviors" returns KEY_BEHAVIORS with code 25, and
	 * an unmatched or null event returns null.
	 */
	public static ToutiaoDouyinCloudConversion fromValue(String zlEvent) {
		for (ToutiaoDouyinCloudConversion enumEven : ToutiaoDouyinCloudConversion.values()) {
			if (enumEven.event.equals(zlEvent)) {
				return enumEven;
			}
		}
		return null;
	}

	/**
	 * The int code is boxed into the Integer field, so getCode never returns null.
	 */
	ToutiaoDouyinCloudConversion(int code, String event, String desc) {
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
