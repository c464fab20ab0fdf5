/*
 * Maps four internal events to the platform's integer conversion codes. A static map keyed by
 * internal event name serves getCodeByZlEvent, and getCode returns the number.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 头条广告转化Code
 *
 */
public enum ToutiaoConversionEnum {
	/** 激活 */
	INSTALL(0, FennolorEventEnum.INSTALL.getName(), "激活"),
	/** 注册 */
	REGISTER(1, FennolorEventEnum.REGISTER.getName(), "注册"),
	/** 付费 */
	PAY(2, FennolorEventEnum.PAY.getName(), "付费"),
	/** 关键行为 */
	KEY_BEHAVIORS(25, FennolorEventEnum.KEY_BEHAVIORS.getName(), "关键行为");
	private final Integer code;
	private final String event;
	private final String desc;

	/** 用于快速根据内部事件名获取 ToutiaoConversionEnum */
	private static final Map<String, ToutiaoConversionEnum> eventMap = new HashMap<>();
	static {
		// Runs after the constants are built; the event names are distinct, so each constant gets
		// its own key.
		for (ToutiaoConversionEnum conversionEnum : ToutiaoConversionEnum.values()) {
			eventMap.put(conversionEnum.event, conversionEnum);
		}
	}

	/**
	 * Returns the constant, not the code. For example, "key_behaviors" gives KEY_BEHAVIORS, whose
	 * getCode is 25. An unknown or null event gives null.
	 */
	public static ToutiaoConversionEnum getCodeByZlEvent(String zlEvent) {
		return eventMap.get(zlEvent);
	}

	ToutiaoConversionEnum(int code, String event, String desc) {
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
