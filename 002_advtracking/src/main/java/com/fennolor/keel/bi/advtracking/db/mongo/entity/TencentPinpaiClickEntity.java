/*
 * Holds a smaller click record as a mutable bean with thirteen fields: an id and log id, a Date
 * and an Integer time value, app key, platform, media, network name, track id and name, and ip, ua
 * and a separate ipua string. Values go in through setters and come out through getters, with no
 * checks. equals and hashCode cover all thirteen fields, and toString prints them in declaration
 * order.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

/**
 * The only constructor is the implicit no-argument one, so every field starts null. No field is
 * final, so any field can be changed at any time.
 */
public class TencentPinpaiClickEntity {

    private String id;

    private Long logId;

    private Date tsDate;

    private String appKey;

    private Integer platform;

    private String media;


    private String networkname;

    private Long track_id;
    private String track_name;

    private Integer ts;

    private String ip;
    private String ua;
    /**
     * ipua is a field of its own. Nothing in this class builds it from ip and ua, so it holds
     * whatever was last passed to setIpua.
     */
    private String ipua;

    /**
     * Getters return the stored references unchanged, including the mutable Date from getTsDate,
     * so changing that Date changes this entity.
     */
    public String getId() {
        return id;
    }

    public Long getLogId() {
        return logId;
    }

    public Date getTsDate() {
        return tsDate;
    }

    public String getAppKey() {
        return appKey;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getMedia() {
        return media;
    }

    public String getNetworkname() {
        return networkname;
    }

    public Long getTrack_id() {
        return track_id;
    }

    public String getTrack_name() {
        return track_name;
    }

    public Integer getTs() {
        return ts;
    }

    public String getIp() {
        return ip;
    }

    public String getUa() {
        return ua;
    }

    public String getIpua() {
        return ipua;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLogId(final Long logId) {
        this.logId = logId;
    }

    public void setTsDate(final Date tsDate) {
        this.tsDate = tsDate;
    }

    public void setAppKey(final String appKey) {
        this.appKey = appKey;
    }

    public void setPlatform(final Integer platform) {
        this.platform = platform;
    }

    public void setMedia(final String media) {
        this.media = media;
    }

    public void setNetworkname(final String networkname) {
        this.networkname = networkname;
    }

    public void setTrack_id(final Long track_id) {
        this.track_id = track_id;
    }

    public void setTrack_name(final String track_name) {
        this.track_name = track_name;
    }

    public void setTs(final Integer ts) {
        this.ts = ts;
    }

    /**
     * setIp and setUa change only their own field and leave ipua untouched. A caller that changes
     * ip or ua must also set ipua if it should match.
     */
    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setUa(final String ua) {
        this.ua = ua;
    }

    public void setIpua(final String ipua) {
        this.ipua = ipua;
    }

    /**
     * Two instances are equal only if all thirteen fields match, each tested null-safely so that
     * null matches only null. Boxed numbers are checked first, then strings and the Date, and the
     * first mismatch returns false.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TencentPinpaiClickEntity)) return false;
        final TencentPinpaiClickEntity other = (TencentPinpaiClickEntity) o;
        // The argument's canEqual is asked as well, so a subclass that overrides canEqual can
        // refuse equality with a plain instance from either side.
        if (!other.canEqual((Object) this)) return false;
        final Object this$logId = this.getLogId();
        final Object other$logId = other.getLogId();
        if (this$logId == null ? other$logId != null : !this$logId.equals(other$logId)) return false;
        final Object this$platform = this.getPlatform();
        final Object other$platform = other.getPlatform();
        if (this$platform == null ? other$platform != null : !this$platform.equals(other$platform)) return false;
        final Object this$track_id = this.getTrack_id();
        final Object other$track_id = other.getTrack_id();
        if (this$track_id == null ? other$track_id != null : !this$track_id.equals(other$track_id)) return false;
        final Object this$ts = this.getTs();
        final Object other$ts = other.getTs();
        if (this$ts == null ? other$ts != null : !this$ts.equals(other$ts)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$tsDate = this.getTsDate();
        final Object other$tsDate = other.getTsDate();
        if (this$tsDate == null ? other$tsDate != null : !this$tsDate.equals(other$tsDate)) return false;
        final Object this$appKey = this.getAppKey();
        final Object other$appKey = other.getAppKey();
        if (this$appKey == null ? other$appKey != null : !this$appKey.equals(other$appKey)) return false;
        final Object this$media = this.getMedia();
        final Object other$media = other.getMedia();
        if (this$media == null ? other$media != null : !this$media.equals(other$media)) return false;
        final Object this$networkname = this.getNetworkname();
        final Object other$networkname = other.getNetworkname();
        if (this$networkname == null ? other$networkname != null : !this$networkname.equals(other$networkname))
            return false;
        final Object this$track_name = this.getTrack_name();
        final Object other$track_name = other.getTrack_name();
        if (this$track_name == null ? other$track_name != null : !this$track_name.equals(other$track_name))
            return false;
        final Object this$ip = this.getIp();
        final Object other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        final Object this$ua = this.getUa();
        final Object other$ua = other.getUa();
        if (this$ua == null ? other$ua != null : !this$ua.equals(other$ua)) return false;
        final Object this$ipua = this.getIpua();
        final Object other$ipua = other.getIpua();
        // ipua is compared separately from ip and ua. Two records with the same ip and ua but
        // different ipua values are not equal.
        if (this$ipua == null ? other$ipua != null : !this$ipua.equals(other$ipua)) return false;
        return true;
    }

    /**
     * Returns true for this class and any subclass.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof TencentPinpaiClickEntity;
    }

    /**
     * Uses the same scheme over the same thirteen fields: start at 1, multiply by 59, and add each
     * field's hash, or 43 for null. For example, logId 7L gives 59 + 7 = 66, and a null platform
     * then gives 66 * 59 + 43 = 3937. The int can overflow and wrap. Changing a field changes the
     * hash, which breaks lookups while the instance is a hash key.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $logId = this.getLogId();
        result = result * PRIME + ($logId == null ? 43 : $logId.hashCode());
        final Object $platform = this.getPlatform();
        result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
        final Object $track_id = this.getTrack_id();
        result = result * PRIME + ($track_id == null ? 43 : $track_id.hashCode());
        final Object $ts = this.getTs();
        result = result * PRIME + ($ts == null ? 43 : $ts.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $tsDate = this.getTsDate();
        result = result * PRIME + ($tsDate == null ? 43 : $tsDate.hashCode());
        final Object $appKey = this.getAppKey();
        result = result * PRIME + ($appKey == null ? 43 : $appKey.hashCode());
        final Object $media = this.getMedia();
        result = result * PRIME + ($media == null ? 43 : $media.hashCode());
        final Object $networkname = this.getNetworkname();
        result = result * PRIME + ($networkname == null ? 43 : $networkname.hashCode());
        final Object $track_name = this.getTrack_name();
        result = result * PRIME + ($track_name == null ? 43 : $track_name.hashCode());
        final Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        final Object $ua = this.getUa();
        result = result * PRIME + ($ua == null ? 43 : $ua.hashCode());
        final Object $ipua = this.getIpua();
        result = result * PRIME + ($ipua == null ? 43 : $ipua.hashCode());
        return result;
    }

    /**
     * Nulls print as "null", and tsDate is formatted by Date.toString in the JVM's default time
     * zone.
     */
    public String toString() {
        return "TencentPinpaiClickEntity(id=" + this.getId() + ", logId=" + this.getLogId() + ", tsDate=" + this.getTsDate() + ", appKey=" + this.getAppKey() + ", platform=" + this.getPlatform() + ", media=" + this.getMedia() + ", networkname=" + this.getNetworkname() + ", track_id=" + this.getTrack_id() + ", track_name=" + this.getTrack_name() + ", ts=" + this.getTs() + ", ip=" + this.getIp() + ", ua=" + this.getUa() + ", ipua=" + this.getIpua() + ")";
    }
}
