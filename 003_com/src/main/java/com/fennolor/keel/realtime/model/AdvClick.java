/*
 * Read-only holder for one click: it has only getters and no setters, so Java code cannot change a
 * value once the JSON mapper has filled it. Each JSON key equals a field name, mixing camelCase
 * such as tsDate and appKey with snake_case such as track_id, because Jackson derives each
 * property name from its getter. The object is consumed only through the getters; none of its
 * values are derived or checked here. Any key missing from the message leaves its field null,
 * including the boxed numbers.
 */
package com.fennolor.keel.realtime.model;

import java.util.Date;

/**
 * Click entity JSON as the tracking service writes it to the advclick topic. Jackson fills the
 * private fields through the getters' property names; unknown properties are ignored.
 */
public class AdvClick {
    /**
     * A Date and a separate Integer time, ts, come from the same message. Nothing in this class
     * keeps the two consistent.
     */
    private Date tsDate;
    private Integer ts;
    /**
     * Boxed, so a click without logId reads as null. Unboxing it without a check throws
     * NullPointerException.
     */
    private Long logId;
    /**
     * Integer rather than String, so a non-numeric platform in the JSON fails mapping instead of
     * being stored.
     */
    private Integer platform;
    private String networkname;
    /**
     * track_id is the one Long among the identifier fields. The campaign, adgroup and creative ids
     * are Strings and accept any text.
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
    /**
     * The device fields from here through ua are plain strings copied as sent. Empty and null stay
     * distinct.
     */
    private String os_version;
    private String model;
    private String imei;
    private String androidid;
    private String oaid;
    private String mac;
    private String idfa;
    private String idfv;
    private String caid1;
    private String caid2;
    private String ip;
    private String ua;
    /**
     * callback and callback_param are kept as raw strings; nothing here parses or decodes them.
     */
    private String callback;
    private String callback_param;
    private String csite;
    private String siteid;
    private String ctype;
    private String convert;
    private String request_id;
    /**
     * mid1 to mid6 are opaque strings that are carried through unchanged.
     */
    private String mid1;
    private String mid2;
    private String mid3;
    private String mid4;
    private String mid5;
    private String mid6;
    /**
     * appKey is camelCase, unlike the snake_case fields around it, so its JSON key is "appKey".
     */
    private String appKey;
    private String photoid;
    private String element_info;
    private String click_id;
    /**
     * JSON array text is kept as one string and is not parsed into components here.
     */
    private String creative_components_info;

    /**
     * The getter name getTsDate makes the JSON property "tsDate".
     */
    public Date getTsDate() {
        return tsDate;
    }

    public Integer getTs() {
        return ts;
    }

    public Long getLogId() {
        return logId;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getNetworkname() {
        return networkname;
    }

    /**
     * getTrack_id keeps the underscore, so the property stays "track_id".
     */
    public Long getTrack_id() {
        return track_id;
    }

    public String getTrack_name() {
        return track_name;
    }

    public String getAccount_id() {
        return account_id;
    }

    public String getCampaign_id() {
        return campaign_id;
    }

    public String getCampaign_name() {
        return campaign_name;
    }

    public String getAdgroup_id() {
        return adgroup_id;
    }

    public String getAdgroup_name() {
        return adgroup_name;
    }

    public String getCreative_id() {
        return creative_id;
    }

    public String getCreative_name() {
        return creative_name;
    }

    public String getOs_version() {
        return os_version;
    }

    public String getModel() {
        return model;
    }

    public String getImei() {
        return imei;
    }

    public String getAndroidid() {
        return androidid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getMac() {
        return mac;
    }

    public String getIdfa() {
        return idfa;
    }

    public String getIdfv() {
        return idfv;
    }

    public String getCaid1() {
        return caid1;
    }

    public String getCaid2() {
        return caid2;
    }

    public String getIp() {
        return ip;
    }

    public String getUa() {
        return ua;
    }

    public String getCallback() {
        return callback;
    }

    public String getCallback_param() {
        return callback_param;
    }

    public String getCsite() {
        return csite;
    }

    public String getSiteid() {
        return siteid;
    }

    public String getCtype() {
        return ctype;
    }

    public String getConvert() {
        return convert;
    }

    public String getRequest_id() {
        return request_id;
    }

    public String getMid1() {
        return mid1;
    }

    public String getMid2() {
        return mid2;
    }

    public String getMid3() {
        return mid3;
    }

    public String getMid4() {
        return mid4;
    }

    public String getMid5() {
        return mid5;
    }

    public String getMid6() {
        return mid6;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPhotoid() {
        return photoid;
    }

    public String getElement_info() {
        return element_info;
    }

    public String getClick_id() {
        return click_id;
    }

    public String getCreative_components_info() {
        return creative_components_info;
    }
}
