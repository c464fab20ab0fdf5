/*
 * Two attribution methods, last click and a self-attribution API; Lombok @Getter supplies getValue
 * and getDesc.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import lombok.Getter;

/**
 * 联盟渠道归因类型
 */
@Getter
public enum UnionChannelAttributionType {

	/**
	 * 归因方式类型
	 */
	LAST_CLICK("LAST_CLICK", "最后点击"), API("API", "自归因API");

	UnionChannelAttributionType(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	/**
	 * 归因类型
	 */
	private final String value;

	/**
	 * 描述
	 */
	private final String desc;

	/**
	 * Exact match on value; "API" returns API, and an unmatched or null value returns null.
	 */
	public static UnionChannelAttributionType fromValue(String value) {
		for (UnionChannelAttributionType enumEven : UnionChannelAttributionType.values()) {
			if (enumEven.value.equals(value)) {
				return enumEven;
			}
		}
		return null;
	}

}
