/*
 * Two track types, each with a string value and a Chinese label; getValue exposes the value.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

/**
 * 腾讯上链路类型
 *
 */
public enum TrackType {

	/**
	 * 信息流
	 */
	NEWS_FEED("NEWS_FEED", "信息流"),
	/**
	 * 搜索广告
	 */
	SEARCH("SEARCH", "搜索广告");

	private final String value;

	private final String desc;

	/**
	 * This is an instance method, so it is called on some constant; NEWS_FEED.fromValue("SEARCH")
	 * returns SEARCH. It returns null for no match.
	 */
	public TrackType fromValue(String value) {
		for (TrackType trackType : TrackType.values()) {
			if (trackType.value.equals(value)) {
				return trackType;
			}
		}
		return null;
	}

	TrackType(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

}
