/*
 * Mutable click bean whose Lombok-generated equals and hashCode compare all fields, including id
 * and tsDate, so records differing in any field are unequal.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.Setter;

/**
 * 描述：渠道点击数据的实体对象
 */
@SuppressWarnings("all")
@Data
@Setter
public class CpaCzcwClickEntity {
    private String id;
    private Long logId;
    private Date tsDate;

    private String appKey;
    private Integer platform;
    private String media;
    private String networkname;
    private Long track_id;
    private String track_name;
    private String idfa;
    /**
     * Nullable Integer; unboxing a missing ts throws.
     */
    private Integer ts;


    private String ip;
    private String ua;
    private String ipua;
    private String callback;

}
