/*
 * Holds a single click record as a mutable bean with twenty-six fields: an id, a log id, app key,
 * platform and media, a track, the account, campaign, ad group and creative identifiers and names,
 * the request's ip, ua, callback and site, and three separate time values. The fields are set one
 * by one through setters and read back through getters, and neither adds any logic. Two instances
 * are equal only when every one of the twenty-six fields matches, null matching null. hashCode
 * folds those same fields, so the two agree. toString prints every field in declaration order.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

/**
 * The only constructor is the implicit no-argument one, so a new instance starts with every field
 * null and is filled through setters. No field is final, so anyone holding a reference can change
 * any field at any time.
 */
public class TencentPcClickEntity {


    private String id;

    /**
     * Every numeric field here is a boxed type, so an unset value stays null instead of 0. equals,
     * hashCode and toString all accept that null without throwing.
     */
    private Long logId;

    private String clidMd5;

    /**
     * Date is mutable, and getTsDate and setTsDate pass the same reference in and out. Changing
     * the object the getter returns therefore changes this entity, its equality and its hash.
     */
    private Date tsDate;

    private String appKey;

    private Integer platform;

    private String media;


    private String networkname;

    /**
     * The snake_case field names carry into the accessor names (getTrack_id, setCampaign_id and so
     * on), so callers must use those exact names.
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
    private String creative_components_info;
    private String element_info;
    private String csite;
    private String callback;
    private String ip;
    private String ua;
    /**
     * ts is an Integer, not a Long, so it holds only values up to 2147483647. The three time
     * values ts, clickTs and tsDate are stored independently, and no setter derives one from
     * another.
     */
    private Integer ts;

    private Integer clickTs;
    private String click_id;

    /**
     * Each getter returns its field as it is, with no default for null and no copy.
     */
    public String getId() {
        return id;
    }

    public Long getLogId() {
        return logId;
    }

    public String getClidMd5() {
        return clidMd5;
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

    public String getCreative_components_info() {
        return creative_components_info;
    }

    public String getElement_info() {
        return element_info;
    }

    public String getCsite() {
        return csite;
    }

    public String getCallback() {
        return callback;
    }

    public String getIp() {
        return ip;
    }

    public String getUa() {
        return ua;
    }

    public Integer getTs() {
        return ts;
    }

    public Integer getClickTs() {
        return clickTs;
    }

    public String getClick_id() {
        return click_id;
    }

    /**
     * Each setter stores its argument unchecked. Null, empty strings and any numeric value,
     * negatives included, are accepted and replace the previous value.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public void setLogId(final Long logId) {
        this.logId = logId;
    }

    public void setClidMd5(final String clidMd5) {
        this.clidMd5 = clidMd5;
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

    public void setAccount_id(final String account_id) {
        this.account_id = account_id;
    }

    public void setCampaign_id(final String campaign_id) {
        this.campaign_id = campaign_id;
    }

    public void setCampaign_name(final String campaign_name) {
        this.campaign_name = campaign_name;
    }

    public void setAdgroup_id(final String adgroup_id) {
        this.adgroup_id = adgroup_id;
    }

    public void setAdgroup_name(final String adgroup_name) {
        this.adgroup_name = adgroup_name;
    }

    public void setCreative_id(final String creative_id) {
        this.creative_id = creative_id;
    }

    public void setCreative_name(final String creative_name) {
        this.creative_name = creative_name;
    }

    public void setCreative_components_info(final String creative_components_info) {
        this.creative_components_info = creative_components_info;
    }

    public void setElement_info(final String element_info) {
        this.element_info = element_info;
    }

    public void setCsite(final String csite) {
        this.csite = csite;
    }

    public void setCallback(final String callback) {
        this.callback = callback;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setUa(final String ua) {
        this.ua = ua;
    }

    public void setTs(final Integer ts) {
        this.ts = ts;
    }

    public void setClickTs(final Integer clickTs) {
        this.clickTs = clickTs;
    }

    public void setClick_id(final String click_id) {
        this.click_id = click_id;
    }

    /**
     * equals walks the fields one by one and returns false at the first mismatch. Two instances
     * are equal only if all twenty-six fields match.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false without reaching any getter.
        if (!(o instanceof TencentPcClickEntity)) return false;
        final TencentPcClickEntity other = (TencentPcClickEntity) o;
        // The argument's canEqual is asked as well. A subclass that overrides canEqual can then
        // refuse equality with a plain instance, and the answer is the same whichever side calls
        // equals.
        if (!other.canEqual((Object) this)) return false;
        // The five boxed numeric fields are compared before the String and Date fields. The order
        // only decides which field returns false first, not the result.
        final Object this$logId = this.getLogId();
        final Object other$logId = other.getLogId();
        // Null-safe test used for every field: if this side is null, the fields match only when
        // the other side is null too; otherwise the values' own equals decides. For example, logId
        // 5L against null gives false, and null against null moves on to the next field.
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
        final Object this$clickTs = this.getClickTs();
        final Object other$clickTs = other.getClickTs();
        if (this$clickTs == null ? other$clickTs != null : !this$clickTs.equals(other$clickTs)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$clidMd5 = this.getClidMd5();
        final Object other$clidMd5 = other.getClidMd5();
        if (this$clidMd5 == null ? other$clidMd5 != null : !this$clidMd5.equals(other$clidMd5)) return false;
        final Object this$tsDate = this.getTsDate();
        final Object other$tsDate = other.getTsDate();
        // Date.equals compares the millisecond time values, so two distinct Date objects for the
        // same instant count as equal.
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
        final Object this$account_id = this.getAccount_id();
        final Object other$account_id = other.getAccount_id();
        if (this$account_id == null ? other$account_id != null : !this$account_id.equals(other$account_id))
            return false;
        final Object this$campaign_id = this.getCampaign_id();
        final Object other$campaign_id = other.getCampaign_id();
        if (this$campaign_id == null ? other$campaign_id != null : !this$campaign_id.equals(other$campaign_id))
            return false;
        final Object this$campaign_name = this.getCampaign_name();
        final Object other$campaign_name = other.getCampaign_name();
        if (this$campaign_name == null ? other$campaign_name != null : !this$campaign_name.equals(other$campaign_name))
            return false;
        final Object this$adgroup_id = this.getAdgroup_id();
        final Object other$adgroup_id = other.getAdgroup_id();
        if (this$adgroup_id == null ? other$adgroup_id != null : !this$adgroup_id.equals(other$adgroup_id))
            return false;
        final Object this$adgroup_name = this.getAdgroup_name();
        final Object other$adgroup_name = other.getAdgroup_name();
        if (this$adgroup_name == null ? other$adgroup_name != null : !this$adgroup_name.equals(other$adgroup_name))
            return false;
        final Object this$creative_id = this.getCreative_id();
        final Object other$creative_id = other.getCreative_id();
        if (this$creative_id == null ? other$creative_id != null : !this$creative_id.equals(other$creative_id))
            return false;
        final Object this$creative_name = this.getCreative_name();
        final Object other$creative_name = other.getCreative_name();
        if (this$creative_name == null ? other$creative_name != null : !this$creative_name.equals(other$creative_name))
            return false;
        final Object this$creative_components_info = this.getCreative_components_info();
        final Object other$creative_components_info = other.getCreative_components_info();
        if (this$creative_components_info == null ? other$creative_components_info != null : !this$creative_components_info.equals(other$creative_components_info))
            return false;
        final Object this$element_info = this.getElement_info();
        final Object other$element_info = other.getElement_info();
        if (this$element_info == null ? other$element_info != null : !this$element_info.equals(other$element_info))
            return false;
        final Object this$csite = this.getCsite();
        final Object other$csite = other.getCsite();
        if (this$csite == null ? other$csite != null : !this$csite.equals(other$csite)) return false;
        final Object this$callback = this.getCallback();
        final Object other$callback = other.getCallback();
        if (this$callback == null ? other$callback != null : !this$callback.equals(other$callback)) return false;
        final Object this$ip = this.getIp();
        final Object other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        final Object this$ua = this.getUa();
        final Object other$ua = other.getUa();
        if (this$ua == null ? other$ua != null : !this$ua.equals(other$ua)) return false;
        final Object this$click_id = this.getClick_id();
        final Object other$click_id = other.getClick_id();
        if (this$click_id == null ? other$click_id != null : !this$click_id.equals(other$click_id)) return false;
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass. An overriding subclass must keep
     * this in step with its own equals.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof TencentPcClickEntity;
    }

    /**
     * hashCode starts from 1 and, for each field in the same order as equals, multiplies the
     * running value by 59 and adds the field's hash, or 43 when the field is null. Because it uses
     * exactly the fields equals compares, equal instances always get equal hashes. If a field is
     * changed while the instance is a HashMap key or HashSet element, later lookups will miss it.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $logId = this.getLogId();
        // Worked example: with logId 5L, the Long hash of 5 is 5, so the result becomes 1 * 59 + 5
        // = 64. With platform 2 the next step gives 64 * 59 + 2 = 3778. A null platform would give
        // 64 * 59 + 43 = 3819 instead.
        result = result * PRIME + ($logId == null ? 43 : $logId.hashCode());
        final Object $platform = this.getPlatform();
        result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
        final Object $track_id = this.getTrack_id();
        result = result * PRIME + ($track_id == null ? 43 : $track_id.hashCode());
        final Object $ts = this.getTs();
        result = result * PRIME + ($ts == null ? 43 : $ts.hashCode());
        final Object $clickTs = this.getClickTs();
        result = result * PRIME + ($clickTs == null ? 43 : $clickTs.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $clidMd5 = this.getClidMd5();
        result = result * PRIME + ($clidMd5 == null ? 43 : $clidMd5.hashCode());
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
        final Object $account_id = this.getAccount_id();
        result = result * PRIME + ($account_id == null ? 43 : $account_id.hashCode());
        final Object $campaign_id = this.getCampaign_id();
        result = result * PRIME + ($campaign_id == null ? 43 : $campaign_id.hashCode());
        final Object $campaign_name = this.getCampaign_name();
        result = result * PRIME + ($campaign_name == null ? 43 : $campaign_name.hashCode());
        final Object $adgroup_id = this.getAdgroup_id();
        result = result * PRIME + ($adgroup_id == null ? 43 : $adgroup_id.hashCode());
        final Object $adgroup_name = this.getAdgroup_name();
        result = result * PRIME + ($adgroup_name == null ? 43 : $adgroup_name.hashCode());
        final Object $creative_id = this.getCreative_id();
        result = result * PRIME + ($creative_id == null ? 43 : $creative_id.hashCode());
        final Object $creative_name = this.getCreative_name();
        result = result * PRIME + ($creative_name == null ? 43 : $creative_name.hashCode());
        final Object $creative_components_info = this.getCreative_components_info();
        result = result * PRIME + ($creative_components_info == null ? 43 : $creative_components_info.hashCode());
        final Object $element_info = this.getElement_info();
        result = result * PRIME + ($element_info == null ? 43 : $element_info.hashCode());
        final Object $csite = this.getCsite();
        result = result * PRIME + ($csite == null ? 43 : $csite.hashCode());
        final Object $callback = this.getCallback();
        result = result * PRIME + ($callback == null ? 43 : $callback.hashCode());
        final Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        final Object $ua = this.getUa();
        result = result * PRIME + ($ua == null ? 43 : $ua.hashCode());
        final Object $click_id = this.getClick_id();
        result = result * PRIME + ($click_id == null ? 43 : $click_id.hashCode());
        // With twenty-six steps of multiplying by 59, the int overflows and wraps silently. The
        // value can be negative and is only good for hashing.
        return result;
    }

    /**
     * Null fields print as "null", and tsDate prints through Date.toString in the JVM's default
     * time zone. The output includes the full ip, ua and callback values.
     */
    public String toString() {
        return "TencentPcClickEntity(id=" + this.getId() + ", logId=" + this.getLogId() + ", clidMd5=" + this.getClidMd5() + ", tsDate=" + this.getTsDate() + ", appKey=" + this.getAppKey() + ", platform=" + this.getPlatform() + ", media=" + this.getMedia() + ", networkname=" + this.getNetworkname() + ", track_id=" + this.getTrack_id() + ", track_name=" + this.getTrack_name() + ", account_id=" + this.getAccount_id() + ", campaign_id=" + this.getCampaign_id() + ", campaign_name=" + this.getCampaign_name() + ", adgroup_id=" + this.getAdgroup_id() + ", adgroup_name=" + this.getAdgroup_name() + ", creative_id=" + this.getCreative_id() + ", creative_name=" + this.getCreative_name() + ", creative_components_info=" + this.getCreative_components_info() + ", element_info=" + this.getElement_info() + ", csite=" + this.getCsite() + ", callback=" + this.getCallback() + ", ip=" + this.getIp() + ", ua=" + this.getUa() + ", ts=" + this.getTs() + ", clickTs=" + this.getClickTs() + ", click_id=" + this.getClick_id() + ")";
    }
}
