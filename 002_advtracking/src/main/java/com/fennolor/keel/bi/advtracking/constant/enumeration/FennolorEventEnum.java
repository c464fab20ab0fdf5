/*
 * Defines the internal event names that every platform conversion enum maps onto, each pairing a
 * wire name with a Chinese label. A static map built once from values() lets getEnumByCode resolve
 * a wire name in constant time.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * 内部归因事件，各广告平台的转化类型据此映射
 *
 */
public enum FennolorEventEnum {
	/** 下载按钮点击 */
	DOWNLOAD_BUTTON_CLICK("download_button_click", "下载按钮点击"),

	/** 表单提交成功 */
	FORM_SUBMIT_SUCCESS("form_submit_success", "表单提交成功"),

	/**
	 * INSTALL is stored as "firstappopen", so a lookup with "install" finds nothing.
	 */
	FORM_BUTTON_CLICK("form_button_click", "表单按钮点击"), INSTALL("firstappopen", "激活"),

	REGISTER("register", "注册"), LOGIN("login", "登录"), PAY("pay", "充值"),

	CREATE_ROLE("create_role", "创建角色"),

	TUTORIAL_FINISH("tutorial_finish", "完成新手引导"), KEY_BEHAVIORS("key_behaviors", "关键行为");

	private final String name;

	private final String desc;

	/** 用于快速根据事件名获取对应的enum */
	private final static Map<String, FennolorEventEnum> enumMap = new HashMap<>();
	static {
		// Enum constructors cannot touch this static map, so it is filled here once every constant
		// exists; all names differ, so no entry is overwritten.
		for (FennolorEventEnum event : FennolorEventEnum.values()) {
			enumMap.put(event.name, event);
		}
	}

	/**
	 * Returns null for an unknown or null name; for example "pay" gives PAY.
	 */
	public static FennolorEventEnum getEnumByCode(String eventName) {
		return enumMap.get(eventName);
	}

	FennolorEventEnum(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
