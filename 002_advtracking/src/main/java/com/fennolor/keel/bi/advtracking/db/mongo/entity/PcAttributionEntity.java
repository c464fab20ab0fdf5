package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * 保存 PC 归因结果
 */
@Data
public class PcAttributionEntity {
	private String id;
	// 安装时间
	private String installTime;
	/**
	 * Boxed Integer, so an entity that was never set keeps null here instead of 0; the text
	 * installTime above is a separate field and is not derived from this one.
	 */
	private Integer installTs;
	// 项目 ID
	private String projectId;
	// 设备平台
	private Integer platform;
	// chan
	private String channel;
	// subchan
	private String subChan;
	// 设备 deviceId
	private String deviceId;
	// 设备时区
	private String deviceTimezone;
	// 设备系统
	private String osVersion;
	// 设备类型
	private String deviceType;
	// 点击时间
	private String clickTime;
	private Integer clickTs;
	// 点击渠道
	private String media;
	// 点击广告类型
	private String mediaCategory;
	// 点击媒体名称
	private String mediaName;
	// 点击广告网络
	private String networkname;
	private String tracker;
	// 点击广告效果追踪器
	private String trackername;
	// 点击广告 accountId
	private String account_id;
	// 点击广告 campaignId
	private String campaign_id;
	// 点击广告 campaignName
	private String campaign_name;
	// 点击广告 groupId
	private String adgroup_id;
	// 点击广告 groupName
	private String adgroup_name;
	// 点击广告 creativeId
	private String creative_id;
	// 点击广告 creativeName
	private String creative_name;
	// clickId
	private String clickId;
	// clickIdMd5
	private String clidMd5;
	// 点击 IP
	private String ip;
	// 所在国家
	private String country;
	// 点击 Ua
	private String ua;
	// 推广链接
	private String promotionUrl;
	// 回传链接
	private String callback;
	// 扩展字段
	private String extra;
	// 点击 logId
	private String clickLogId;
	private String attributionDeviceInfo;
	// 设备 track id
	private String track_id;
	// 设备 track name
	private String track_name;
	// 归因方式
	private String attributionType;
	// appkey
	private String appKey;
	// 渠道
	private String biChannel;
	private Integer lastLoginTs;
	/**
	 * Boxed Boolean with three states: null when unset, distinct from false.
	 */
	private Boolean reAttributionUpload;
	/**
	 * Boxed Integer, so null means unset rather than zero seconds.
	 */
	private Integer reAttributionLostSeconds;
}
