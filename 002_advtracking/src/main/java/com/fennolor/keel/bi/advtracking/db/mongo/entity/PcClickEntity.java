/*
 * Holds one PC click record, which is stored with a Mongo id, as a plain mutable bean. It groups
 * click timing, the device and browser, the media and network, the
 * account/campaign/adgroup/creative ad hierarchy, click and callback data, and the location.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;
import lombok.ToString;

import java.util.Date;

/**
 * Lombok generates the getters, setters, equals, hashCode and a no-argument constructor; every
 * field is a wrapper or object type, so unset fields stay null.
 */
@Data
@ToString
public class PcClickEntity {

    private String id;                  // mongo  id
    private Long logId;
    private String clickTime;


    private Integer ts;
    private Integer clickTs;            // 用户click_log的ts
    private Date tsDate;

    private Integer sendTime;           // 发送的时间
    private String deviceTimezone;      // 时区

    private String projectId;           // 项目id
    private Integer platform;           // 平台

    private String browserId;           // 唯一id
    private String ua;

    private String media;
    private String mediaCategory;       // 媒体大类
    private String mediaName;           // 媒体名称
    private String networkname;         // 网盟名称

    /**
     * Lombok keeps the underscores of snake_case fields in the accessor names, so callers use
     * getTrack_id and setCampaign_id.
     */
    private Long track_id;
    private String track_name;

    private String account_id;       // 投放媒体 账户id
    private String campaign_id;      // 广告系列
    private String campaign_name;
    private String adgroup_id;
    private String adgroup_name;
    private String creative_id;      // 广告创意
    private String creative_name;


    private String clickId;             // 点击Id
    private String promotionUrl;
    private String callback;
    private String extra;


    private String ip;
    private String country;

    private String clidMd5;              // 上报的 clidMD5

    private Long clickLogId; //关联的clickLogId

}
