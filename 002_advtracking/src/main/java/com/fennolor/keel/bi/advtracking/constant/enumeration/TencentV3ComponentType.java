/*
 * Lists the creative component types with Chinese labels; Lombok @Getter generates getValue and
 * getDesc.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import lombok.Getter;

/**
 * wx v3 广告创意组件类型
 *
 */
@Getter
public enum TencentV3ComponentType {
	/**
	 * 广告创意组件类型，IMAGE（图片），IMAGE_LIST（图片列表），VIDEO（视频），BRAND（品牌形象组件），DESCRIPTION（文本组件），ACTION_BUTTON（行动按钮组件）
	 */
	IMAGE("IMAGE", "图片组件"), IMAGE_LIST("IMAGE_LIST", "图片列表组件"), VIDEO("VIDEO", "视频组件"),
	/**
	 * In every constant, value is spelled exactly as the constant name, so value and name() give
	 * the same string.
	 */
	BRAND("BRAND", "品牌形象组件"), DESCRIPTION("DESCRIPTION", "文本组件"), ACTION_BUTTON("ACTION_BUTTON", "行动按钮组件");

	/**
	 * 组件类型
	 */
	private final String value;

	/**
	 * 描述
	 */
	private final String desc;

	TencentV3ComponentType(String value, String desc) {
		this.value = value;
		this.desc = desc;
	}
}
