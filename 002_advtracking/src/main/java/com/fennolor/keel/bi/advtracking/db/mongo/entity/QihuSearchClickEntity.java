/*
 * Holds one click record as a mutable bean. Lombok @Data generates getters, setters, equals,
 * hashCode and toString from every field, so the field names become the accessor names.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

import java.util.Date;

/**
 * @Description 360搜索点击记录数据集
 */
@Data
public class QihuSearchClickEntity {

    private String id;
    private Long logId;
    private Date tsDate;
    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    /**
     * Snake_case names keep their underscores in the Lombok accessors, giving getTrack_id() and
     * setTrack_id().
     */
    private Long track_id;
    private String track_name;
    private String account_id;
    private String campaign_id;
    private String adgroup_id;
    private String creative_id;
    private String creative_name;
    private String imei;
    private String oaid;
    private String idfa;
    private Integer ts;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String request_id;
}
