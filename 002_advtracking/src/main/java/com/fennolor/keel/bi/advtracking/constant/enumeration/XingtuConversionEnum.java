/*
 * Maps three internal events to integer platform codes 0 to 2. A static map keyed by internal
 * event name backs getCodeByZlEvent, and getCode returns the number.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 星图广告转化code
 *
 */
public enum XingtuConversionEnum {
	/** 激活 */
	INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(2, FennolorEventEnum.PAY.getName(), "付费");

	private final Integer code;
	private final String event;
	private final String desc;

	/** 用于快速根据内部事件名获取 XingtuConversionEnum */
	private static final Map<String, XingtuConversionEnum> eventMap = new HashMap<>();
	static {
		// Filled once after all constants exist; the distinct event names give each constant its
		// own key.
		for (XingtuConversionEnum conversionEnum : XingtuConversionEnum.values()) {
			eventMap.put(conversionEnum.event, conversionEnum);
		}
	}

	/**
	 * Returns the constant, not the code; "register" gives REGISTER, whose getCode is 1. An
	 * unknown or null event gives null.
	 */
	public static XingtuConversionEnum getCodeByZlEvent(String zlEvent) {
		return eventMap.get(zlEvent);
	}

	XingtuConversionEnum(int code, String event, String desc) {
		this.event = event;
		this.code = code;
		this.desc = desc;
	}

	public Integer getCode() {
		return code;
	}
}
