/*
 * Two conversion sources with string values, resolved by fromValue.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

public enum ToutiaoConvertSource {

	AD("ad", "字节广告"), OTHERS("others", "其他渠道");

	private final String value;
	private final String desc;

	/**
	 * Exact, case-sensitive match; "ad" gives AD, and anything else, including null, gives null.
	 */
	public static ToutiaoConvertSource fromValue(String value) {
		for (ToutiaoConvertSource convertSource : ToutiaoConvertSource.values()) {
			if (convertSource.value.equals(value)) {
				return convertSource;
			}
		}
		return null;
	}

	ToutiaoConvertSource(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}
}
