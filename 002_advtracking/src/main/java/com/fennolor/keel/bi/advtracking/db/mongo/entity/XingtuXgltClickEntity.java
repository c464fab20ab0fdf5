package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok generates getters, setters, toString, equals and hashCode over every field, so two
 * instances with the same values compare equal even if id differs only in null versus value.
 */
@Data
@ToString
@EqualsAndHashCode
public class XingtuXgltClickEntity {
    private String id;
    private Long logId;
    private Date tsDate; //日期
    private String appKey; //游戏参数
    /**
     * Boxed Integer, so it may be null when the click source gives no platform.
     */
    private Integer platform; //0 安卓 // 1苹果
    private String media; //媒体
    private String networkname; //渠道名
    private Long track_id; //链接简短识别号
    private String track_name; //链接配置名称
    private String campaign_id; //工单id
    private String adgroup_id; //工单组id

    private String creative_id; //创意id
    private String model; // 设备型号
    private String imei; //安卓设备imei
    private String androidid; //安卓id
    private String oaid; //安卓oaid
    private String idfa; //苹果

    private String caid1;
    private String caid2;

    /**
     * Integer seconds since the Unix epoch, separate from tsDate; values beyond 2038 overflow an
     * Integer.
     */
    private Integer ts; //unix时间戳
    private String ip; //ip地址
    private String ua; //user agent
    private String ipua;
    private String callback_param; //回调参数
}
