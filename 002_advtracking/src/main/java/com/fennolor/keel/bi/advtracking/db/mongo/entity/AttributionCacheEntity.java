package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * 归因缓存
 */
@Data
public class AttributionCacheEntity {

    private String id;
    /**
     * 应用ID
     */
    private String pid;
    /**
     * 平台
     */
    private Integer platform;
    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 安装时间
     */
    private String installTime;
    /**
     * 安装时间时间戳(s)
     */
    private Integer installTs;

    /**
     * 新设备时间戳
     */
    private Integer newDeviceTs;
    /**
     * 点击时间
     */
    private String clickTime;
    /**
     * 点击时间的时间戳(s)
     */
    private Integer clickTs;
    /**
     * 渠道
     */
    private String media;
    /**
     * 渠道分组
     */
    private String mediaCategory;
    /**
     * 网络名称
     */
    private String networkname;
    /**
     * 广告ID
     */
    private String adid;
    /**
     * tracker id
     */
    private String tracker;
    /**
     * tracker名称
     */
    private String trackername;
    /**
     * 账户ID
     */
    private String account_id;
    /**
     * campaign ID
     */
    private String campaign_id;
    /**
     * campaign name
     */
    private String campaign_name;
    /**
     * ad group(单元id) id
     */
    private String adgroup_id;
    /**
     * ad group(单元id) name
     */
    private String adgroup_name;
    /**
     * creative(创意id) id
     */
    private String creative_id;
    /**
     * creative(创意id) name
     */
    private String creative_name;
    /**
     * 客户端版本
     */
    private String clientVersion;
    /**
     * 组织ID
     */
    private String orgId;

    /**
     * 关键词ID
     */
    private String keywordId;

    /**
     * 转化事件来源分类
     */
    private String conversionType;
    /**
     * These identifier fields are plain strings with no check, so an empty value and null are both
     * possible.
     */
    private String caid;
    private String idfa;
    private String idfv;
    private String imei;
    private String oaid; //Android oaid
    private String androidid;
    private String callback; // 媒体回调参数
    private String callbackParam;// 回调参数
    private String csite;
    private String siteid;// 网站ID
    private String convert; // 转化类型
    private String request_id;// 请求ID
    private String mid1;// mid1参数值
    private String mid2;// mid2参数值
    private String mid3;// mid3参数值
    private String mid4;// mid4参数值
    private String mid5;// mid5参数值
    private String mid6;// mid6参数值
    /*系统参数扩展 start*/
    private String track_id;// 轨迹id
    private String track_name;// 轨迹name
    /**
     * Only a String label; this class puts no limit on its values.
     */
    private String attributionType;// 归因方式
    private String attributionDeviceInfo;// 归因匹配的设备信息
    /**
     * Ties this cache entry to the matching click log record.
     */
    private String clickLogId;// 用于关联点击日志数据
    /*系统参数扩展 end*/
    private String appKey;
    private String biChannel;// bi_channel参数
    private String asatoken;// 苹果归因token
    /**
     * Underscore names pass through to Lombok accessors as written, e.g. getPhoto_id, so renaming
     * a field renames its getter and setter.
     */
    private String photo_id;
    private String element_info;
    private String creative_components_info;
    private String click_id; // 点击ID

    /*
     * 由这个字段归因, 来进行再归因
     */
    private Integer lastLoginTs;
    /**
     * Boolean and Integer wrappers stay null until set, so a caller must handle null apart from
     * false or zero before unboxing.
     */
    private Boolean reAttributionUpload;
    private Integer reAttributionLostSeconds;

    /*
     * 是否是二次触达归因
     */
    private Boolean retargetingAttribution;
}
