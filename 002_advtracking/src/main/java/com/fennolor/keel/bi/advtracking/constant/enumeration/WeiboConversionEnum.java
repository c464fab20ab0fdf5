/*
 * Maps three internal events to integer platform codes 1, 3 and 4. A static map keyed by internal
 * event name backs getCodeByZlEvent.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 微博广告转化Code
 *
 */
public enum WeiboConversionEnum {
	/** 激活 */
	INSTALL(1, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(3, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(4, FennolorEventEnum.PAY.getName(), "付费");

	private final Integer code;
	private final String event;
	private final String desc;

	/** 用于快速根据内部事件名获取 WeiboConversionEnum */
	private static final Map<String, WeiboConversionEnum> eventMap = new HashMap<>();
	static {
		// Enum constants are created before static initializers run, so the map is filled here
		// rather than in the constructor.
		for (WeiboConversionEnum conversionEnum : WeiboConversionEnum.values()) {
			eventMap.put(conversionEnum.event, conversionEnum);
		}
	}

	/**
	 * Returns the matching constant; "pay" gives PAY, whose getCode is 4. A null or unknown event
	 * gives null.
	 */
	public static WeiboConversionEnum getCodeByZlEvent(String zlEvent) {
		return eventMap.get(zlEvent);
	}

	WeiboConversionEnum(int code, String event, String desc) {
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
