/*
 * Maps three internal events to integer platform codes in the 6002–6004 range. A static map keyed
 * by internal event name serves getCodeByZlEvent, and getCode supplies the number.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * Ubix广告转化Code
 *
 */
public enum UbixConversionEnum {
	/** 激活 */
	INSTALL(6002, FennolorEventEnum.INSTALL.getName(), "激活"),

	/** 注册 */
	REGISTER(6003, FennolorEventEnum.REGISTER.getName(), "注册"),

	/** 付费 */
	PAY(6004, FennolorEventEnum.PAY.getName(), "付费");

	private final Integer code;
	private final String event;
	private final String desc;

	/** 用于快速根据内部事件名获取 UbixConversionEnum */
	private static final Map<String, UbixConversionEnum> eventMap = new HashMap<>();
	static {
		// The static block fills the map after every constant exists, since enum constructors
		// cannot reach static fields; no two constants share an event name.
		for (UbixConversionEnum conversionEnum : UbixConversionEnum.values()) {
			eventMap.put(conversionEnum.event, conversionEnum);
		}
	}

	/**
	 * Hash lookup on the internal event; "register" returns REGISTER, whose getCode is 6003. A
	 * missing or null key returns null.
	 */
	public static UbixConversionEnum getCodeByZlEvent(String zlEvent) {
		return eventMap.get(zlEvent);
	}

	UbixConversionEnum(int code, String event, String desc) {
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
