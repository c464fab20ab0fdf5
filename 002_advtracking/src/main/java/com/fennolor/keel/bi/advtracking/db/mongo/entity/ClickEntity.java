/*
 * Holds one click record as a mutable bean with no logic of its own: Lombok's @Data generates
 * getters, setters, equals, hashCode and toString from every field listed below.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Because of chain = true, each generated setter returns this, so new
 * ClickEntity().setAppKey(k).setMedia(m) fills several fields in one expression.
 */
@Data
@Accessors(chain = true)
public class ClickEntity {

    private String id;

    private Long logId;


    private Date tsDate;

    private Integer platform;

    private String appKey;

    private String media;

    private String networkname;

    private Long track_id;

    private String track_name;

    private String track_type;

    private String account_id;

    /**
     * The six campaign, ad group and creative id and name fields start as empty strings, so they
     * read as non-null when a caller never sets them; every other field starts as null.
     */
    private String campaign_id = "";

    private String campaign_name = "";

    private String adgroup_id = "";

    private String adgroup_name = "";

    private String creative_id = "";

    private String creative_name = "";

    private String os_version;
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String idfv;
    private String caid;
    private String caid1;
    private String caid2;


    /**
     * These are Integer wrappers rather than int, so an unset ts or clickTs stays null instead of
     * becoming 0.
     */
    private Integer ts;
    private Integer clickTs;
    private String ip;
    private String ua;
    private String ipua;
    private String callback;
    private String callback_param;
    private String csite;
    private String ctype;
    private String siteid;
    private String convert;

    private String request_id;
    private String mid1;
    private String mid2;
    private String mid3;
    private String mid4;
    private String mid5;
    private String mid6;
    private String photoid;
    private String element_info;
    private String click_id;
    private String creative_components_info;


    private String group_id;
    private String group_name;
    private String app_id;
    private String app_name;
    private String channel_id;
    private String channel_name;

    private String clidMd5;

}
