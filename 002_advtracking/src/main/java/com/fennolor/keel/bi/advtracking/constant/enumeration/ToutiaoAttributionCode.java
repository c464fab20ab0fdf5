/*
 * Numeric result codes of an attribution query, each with a Chinese message; fromValue turns a
 * returned number into a constant. The messages for 10, 202 and 204 ask the caller to retry.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 归因枚举
 *
 */
public enum ToutiaoAttributionCode {

	/**
	 * 归因成功
	 */
	SUCCESS(0, "成功"),

	/**
	 * 归因失败，请重试
	 */
	ATTRIBUTION_FAILED(10, "归因失败，请重试"),

	/**
	 * 请求参数错误
	 */
	PARAM_ERROR(100, "请求参数错误"),

	/**
	 * 归因中，请重试
	 */
	WAIT_FOR_ATTRIBUTION(202, "归因中，请重试"),

	/**
	 * 已归因转化，请求已过窗口期
	 */
	ATTRIBUTION_WINDOW_PASSED(203, "已归因转化，请求已过窗口期"),

	/**
	 * 未找到sdk上报的事件
	 */
	SDK_EVENT_NOT_FOUND(204, "未找到sdk上报的事件，请稍后重试");

	private final Integer value;
	private final String desc;

	/**
	 * Uses Integer.equals rather than ==, so values such as 202 match by value even outside the
	 * small-integer cache. A null or unlisted code returns null.
	 */
	public static ToutiaoAttributionCode fromValue(Integer value) {
		for (ToutiaoAttributionCode attributionCode : ToutiaoAttributionCode.values()) {
			if (attributionCode.value.equals(value)) {
				return attributionCode;
			}
		}
		return null;
	}

	ToutiaoAttributionCode(Integer value, String desc) {
		this.value = value;
		this.desc = desc;
	}
}
