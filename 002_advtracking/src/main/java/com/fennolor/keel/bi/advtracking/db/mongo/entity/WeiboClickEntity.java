/*
 * Mutable record of one ad click, holding the campaign hierarchy (account, campaign, ad group,
 * creative), device identifiers, network details and a callback parameter, with no logic of its
 * own.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields.
 */
@Data
public class WeiboClickEntity {
	private String id;
	private Long logId;
	private Date tsDate;
	private String appKey;
	private Integer platform;
	private String media;
	private String networkname;
	/**
	 * Snake-case fields get accessors such as getTrack_id and setTrack_id, spelled exactly as the
	 * field names.
	 */
	private Long track_id;
	private String track_name;
	private String account_id;
	private String campaign_id;
	private String campaign_name;
	private String adgroup_id;
	private String adgroup_name;
	private String creative_id;
	private String creative_name;
	private String model;
	private String os_version;
	private String imei;
	private String androidid;
	private String oaid;
	private String mac;
	private String idfa;
	private String caid1;
	private String caid2;
	private Integer ts;
	private String ip;
	private String ua;
	private String ipua;
	private String callback_param;
}
