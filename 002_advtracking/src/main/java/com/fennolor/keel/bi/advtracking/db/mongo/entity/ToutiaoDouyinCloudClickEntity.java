/*
 * Holds one click record as forty nullable fields: ids and a timestamp pair, then tracking and
 * campaign attributes, then per-device and per-request strings. Lombok's @FieldDefaults makes
 * every field private, so other code reaches them only through the hand-written getters and
 * setters. equals, hashCode and toString also read through those getters rather than the fields.
 * All forty fields take part in equality and hashing, so a record must not be changed while it is
 * held in a hash-based set or used as a map key.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ToutiaoDouyinCloudClickEntity {
    
    /**
     * Compared in equals like every other field, so two records with identical contents but
     * different id values are not equal.
     */
    String          id;
    /**
     * First field checked in equals and first mixed into hashCode, so a mismatch here ends equals
     * before any String comparison runs.
     */
    Long            logId;
    /**
     * A mutable Date stored by reference: the setter keeps the caller's object and the getter
     * hands that same object back.
     */
    Date            tsDate;
    
    String appKey;
    /**
     * A boxed Integer, so it can be unset; equals treats null and any number as different, and two
     * nulls as equal.
     */
    Integer platform;
    String          media;
    String          networkname;
    /**
     * Held as Long while the other ids in this group are Strings, so it only ever equals another
     * Long of the same value.
     */
    Long            track_id;
    String          track_name;
    String          account_id;
    String          campaign_id;
    String          campaign_name;
    String          adgroup_id;
    String          adgroup_name;
    String          creative_id;
    String          creative_name;
    
    /**
     * Start of the per-device and per-request strings; none is checked or normalised when set, so
     * equality depends on the exact text stored.
     */
    String model;
    String imei;
    String androidid;
    String oaid;
    String mac;
    String idfa;
    String caid1;
    String caid2;
    /**
     * Kept apart from tsDate: no code here derives one from the other, so the two can disagree
     * unless callers set both.
     */
    Integer    ts;
    String ip;
    String ua;
    /**
     * Stored on its own; nothing here builds it from ip and ua, so it stays whatever the caller
     * last set.
     */
    String ipua;
    String callback;
    String csite;
    String ctype;
    String siteid;
    String convert;
    String request_id;
    /**
     * Six separate slots, each compared, hashed and printed on its own in the order mid1 to mid6.
     */
    String mid1;
    String mid2;
    String mid3;
    String mid4;
    String mid5;
    String mid6;
    
    /**
     * Getters return the stored value as is, with no default, so an unset field comes back as
     * null.
     */
    public String getId() {
        return id;
    }
    
    public Long getLogId() {
        return logId;
    }
    
    /**
     * Returns the held Date itself, so a caller who changes it changes this record and its hash
     * too.
     */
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
    
    /**
     * Getter and setter names keep the underscore of the field name, matching the field exactly.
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
    
    public String getCaid1() {
        return caid1;
    }
    
    public String getCaid2() {
        return caid2;
    }
    
    /**
     * Returns a boxed Integer; a caller that unboxes it to int while it is unset gets a
     * NullPointerException.
     */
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
    
    public String getCallback() {
        return callback;
    }
    
    public String getCsite() {
        return csite;
    }
    
    public String getCtype() {
        return ctype;
    }
    
    public String getSiteid() {
        return siteid;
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
    
    /**
     * Setters assign with no checks, so null, empty or duplicate values are all accepted.
     */
    public void setId(final String id) {
        this.id = id;
    }
    
    public void setLogId(final Long logId) {
        this.logId = logId;
    }
    
    /**
     * Keeps the caller's Date reference, so later changes to that Date show up here and shift
     * hashCode.
     */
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
    
    public void setModel(final String model) {
        this.model = model;
    }
    
    public void setImei(final String imei) {
        this.imei = imei;
    }
    
    public void setAndroidid(final String androidid) {
        this.androidid = androidid;
    }
    
    public void setOaid(final String oaid) {
        this.oaid = oaid;
    }
    
    public void setMac(final String mac) {
        this.mac = mac;
    }
    
    public void setIdfa(final String idfa) {
        this.idfa = idfa;
    }
    
    public void setCaid1(final String caid1) {
        this.caid1 = caid1;
    }
    
    public void setCaid2(final String caid2) {
        this.caid2 = caid2;
    }
    
    /**
     * Does not touch tsDate; the two time fields are set independently.
     */
    public void setTs(final Integer ts) {
        this.ts = ts;
    }
    
    public void setIp(final String ip) {
        this.ip = ip;
    }
    
    public void setUa(final String ua) {
        this.ua = ua;
    }
    
    public void setIpua(final String ipua) {
        this.ipua = ipua;
    }
    
    public void setCallback(final String callback) {
        this.callback = callback;
    }
    
    public void setCsite(final String csite) {
        this.csite = csite;
    }
    
    public void setCtype(final String ctype) {
        this.ctype = ctype;
    }
    
    public void setSiteid(final String siteid) {
        this.siteid = siteid;
    }
    
    public void setConvert(final String convert) {
        this.convert = convert;
    }
    
    public void setRequest_id(final String request_id) {
        this.request_id = request_id;
    }
    
    public void setMid1(final String mid1) {
        this.mid1 = mid1;
    }
    
    public void setMid2(final String mid2) {
        this.mid2 = mid2;
    }
    
    public void setMid3(final String mid3) {
        this.mid3 = mid3;
    }
    
    public void setMid4(final String mid4) {
        this.mid4 = mid4;
    }
    
    public void setMid5(final String mid5) {
        this.mid5 = mid5;
    }
    
    public void setMid6(final String mid6) {
        this.mid6 = mid6;
    }
    
    /**
     * Value equality over all forty fields, reading each through its getter and returning false at
     * the first field that differs.
     */
    @Override
    public boolean equals(final Object o) {
        // Same reference means equal without comparing any field.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without a
        // NullPointerException.
        if (!(o instanceof ToutiaoDouyinCloudClickEntity)) return false;
        final ToutiaoDouyinCloudClickEntity other = (ToutiaoDouyinCloudClickEntity) o;
        // Asking the other object, not this one, lets a subclass that narrows canEqual refuse the
        // match from either side, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual((Object) this)) return false;
        // Order of checks: the four numeric wrapper fields first, then id and tsDate, then the
        // Strings in declaration order; order changes only speed, not the result.
        final Object this$logId = this.getLogId();
        final Object other$logId = other.getLogId();
        // Null-safe test: if this side is null the other must be null too, otherwise equals
        // decides; for example 7L against null returns false, and null against null goes on.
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
        // Date.equals compares the millisecond time value, so two Date objects for the same
        // instant count as equal.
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
        final Object this$model = this.getModel();
        final Object other$model = other.getModel();
        if (this$model == null ? other$model != null : !this$model.equals(other$model)) return false;
        final Object this$imei = this.getImei();
        final Object other$imei = other.getImei();
        if (this$imei == null ? other$imei != null : !this$imei.equals(other$imei)) return false;
        final Object this$androidid = this.getAndroidid();
        final Object other$androidid = other.getAndroidid();
        if (this$androidid == null ? other$androidid != null : !this$androidid.equals(other$androidid)) return false;
        final Object this$oaid = this.getOaid();
        final Object other$oaid = other.getOaid();
        if (this$oaid == null ? other$oaid != null : !this$oaid.equals(other$oaid)) return false;
        final Object this$mac = this.getMac();
        final Object other$mac = other.getMac();
        if (this$mac == null ? other$mac != null : !this$mac.equals(other$mac)) return false;
        final Object this$idfa = this.getIdfa();
        final Object other$idfa = other.getIdfa();
        if (this$idfa == null ? other$idfa != null : !this$idfa.equals(other$idfa)) return false;
        final Object this$caid1 = this.getCaid1();
        final Object other$caid1 = other.getCaid1();
        if (this$caid1 == null ? other$caid1 != null : !this$caid1.equals(other$caid1)) return false;
        final Object this$caid2 = this.getCaid2();
        final Object other$caid2 = other.getCaid2();
        if (this$caid2 == null ? other$caid2 != null : !this$caid2.equals(other$caid2)) return false;
        final Object this$ip = this.getIp();
        final Object other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        // String.equals is exact and case-sensitive, so two values differing only in letter case
        // or trailing spaces make the records unequal.
        final Object this$ua = this.getUa();
        final Object other$ua = other.getUa();
        if (this$ua == null ? other$ua != null : !this$ua.equals(other$ua)) return false;
        final Object this$ipua = this.getIpua();
        final Object other$ipua = other.getIpua();
        if (this$ipua == null ? other$ipua != null : !this$ipua.equals(other$ipua)) return false;
        final Object this$callback = this.getCallback();
        final Object other$callback = other.getCallback();
        if (this$callback == null ? other$callback != null : !this$callback.equals(other$callback)) return false;
        final Object this$csite = this.getCsite();
        final Object other$csite = other.getCsite();
        if (this$csite == null ? other$csite != null : !this$csite.equals(other$csite)) return false;
        final Object this$ctype = this.getCtype();
        final Object other$ctype = other.getCtype();
        if (this$ctype == null ? other$ctype != null : !this$ctype.equals(other$ctype)) return false;
        final Object this$siteid = this.getSiteid();
        final Object other$siteid = other.getSiteid();
        if (this$siteid == null ? other$siteid != null : !this$siteid.equals(other$siteid)) return false;
        final Object this$convert = this.getConvert();
        final Object other$convert = other.getConvert();
        if (this$convert == null ? other$convert != null : !this$convert.equals(other$convert)) return false;
        final Object this$request_id = this.getRequest_id();
        final Object other$request_id = other.getRequest_id();
        if (this$request_id == null ? other$request_id != null : !this$request_id.equals(other$request_id))
            return false;
        final Object this$mid1 = this.getMid1();
        final Object other$mid1 = other.getMid1();
        if (this$mid1 == null ? other$mid1 != null : !this$mid1.equals(other$mid1)) return false;
        final Object this$mid2 = this.getMid2();
        final Object other$mid2 = other.getMid2();
        if (this$mid2 == null ? other$mid2 != null : !this$mid2.equals(other$mid2)) return false;
        final Object this$mid3 = this.getMid3();
        final Object other$mid3 = other.getMid3();
        if (this$mid3 == null ? other$mid3 != null : !this$mid3.equals(other$mid3)) return false;
        final Object this$mid4 = this.getMid4();
        final Object other$mid4 = other.getMid4();
        if (this$mid4 == null ? other$mid4 != null : !this$mid4.equals(other$mid4)) return false;
        final Object this$mid5 = this.getMid5();
        final Object other$mid5 = other.getMid5();
        if (this$mid5 == null ? other$mid5 != null : !this$mid5.equals(other$mid5)) return false;
        final Object this$mid6 = this.getMid6();
        final Object other$mid6 = other.getMid6();
        if (this$mid6 == null ? other$mid6 != null : !this$mid6.equals(other$mid6)) return false;
        // Reached only when every one of the forty fields matched.
        return true;
    }
    
    /**
     * Returns true for this class and any subclass; a subclass that adds fields can override it to
     * accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ToutiaoDouyinCloudClickEntity;
    }
    
    /**
     * Folds the forty field hashes into one int, visiting fields in the same order as equals.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 59 and adds the field's hash, or adds 43 in
        // place of a null field.
        final int PRIME = 59;
        // Starting at 1, with every field null the first two steps give 1*59+43=102 and then
        // 102*59+43=6061.
        int result = 1;
        final Object $logId = this.getLogId();
        // With logId set to 5L, Long.hashCode gives 5, so this step yields 1*59+5=64.
        result = result * PRIME + ($logId == null ? 43 : $logId.hashCode());
        final Object $platform = this.getPlatform();
        result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
        final Object $track_id = this.getTrack_id();
        result = result * PRIME + ($track_id == null ? 43 : $track_id.hashCode());
        final Object $ts = this.getTs();
        // Any field mixed in here must also be compared in equals; otherwise two equal records
        // could hash differently and be lost in hash-based collections.
        result = result * PRIME + ($ts == null ? 43 : $ts.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $tsDate = this.getTsDate();
        // Date's hash comes from its time value, so changing the stored Date after the record is
        // placed in a hash-based collection leaves it in the wrong bucket.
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
        final Object $model = this.getModel();
        result = result * PRIME + ($model == null ? 43 : $model.hashCode());
        final Object $imei = this.getImei();
        result = result * PRIME + ($imei == null ? 43 : $imei.hashCode());
        final Object $androidid = this.getAndroidid();
        result = result * PRIME + ($androidid == null ? 43 : $androidid.hashCode());
        final Object $oaid = this.getOaid();
        result = result * PRIME + ($oaid == null ? 43 : $oaid.hashCode());
        final Object $mac = this.getMac();
        result = result * PRIME + ($mac == null ? 43 : $mac.hashCode());
        final Object $idfa = this.getIdfa();
        result = result * PRIME + ($idfa == null ? 43 : $idfa.hashCode());
        final Object $caid1 = this.getCaid1();
        result = result * PRIME + ($caid1 == null ? 43 : $caid1.hashCode());
        final Object $caid2 = this.getCaid2();
        result = result * PRIME + ($caid2 == null ? 43 : $caid2.hashCode());
        final Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        final Object $ua = this.getUa();
        result = result * PRIME + ($ua == null ? 43 : $ua.hashCode());
        final Object $ipua = this.getIpua();
        result = result * PRIME + ($ipua == null ? 43 : $ipua.hashCode());
        final Object $callback = this.getCallback();
        result = result * PRIME + ($callback == null ? 43 : $callback.hashCode());
        final Object $csite = this.getCsite();
        result = result * PRIME + ($csite == null ? 43 : $csite.hashCode());
        final Object $ctype = this.getCtype();
        result = result * PRIME + ($ctype == null ? 43 : $ctype.hashCode());
        final Object $siteid = this.getSiteid();
        result = result * PRIME + ($siteid == null ? 43 : $siteid.hashCode());
        final Object $convert = this.getConvert();
        result = result * PRIME + ($convert == null ? 43 : $convert.hashCode());
        final Object $request_id = this.getRequest_id();
        result = result * PRIME + ($request_id == null ? 43 : $request_id.hashCode());
        final Object $mid1 = this.getMid1();
        result = result * PRIME + ($mid1 == null ? 43 : $mid1.hashCode());
        final Object $mid2 = this.getMid2();
        result = result * PRIME + ($mid2 == null ? 43 : $mid2.hashCode());
        final Object $mid3 = this.getMid3();
        result = result * PRIME + ($mid3 == null ? 43 : $mid3.hashCode());
        final Object $mid4 = this.getMid4();
        result = result * PRIME + ($mid4 == null ? 43 : $mid4.hashCode());
        final Object $mid5 = this.getMid5();
        result = result * PRIME + ($mid5 == null ? 43 : $mid5.hashCode());
        final Object $mid6 = this.getMid6();
        result = result * PRIME + ($mid6 == null ? 43 : $mid6.hashCode());
        // Multiplying forty times overflows int and wraps silently, so the result can be negative;
        // that is expected and still fits the equals rule.
        return result;
    }
    
    /**
     * Lists every field in declaration order, which differs from the order equals and hashCode
     * use.
     */
    @Override
    public String toString() {
        // Unset fields print as null. tsDate prints via Date.toString in the JVM's default time
        // zone. All device and request strings appear in full, so logging a record writes every
        // one of them.
        return "ToutiaoDouyinCloudClickEntity(id=" + this.getId() + ", logId=" + this.getLogId() + ", tsDate=" + this.getTsDate() + ", appKey=" + this.getAppKey() + ", platform=" + this.getPlatform() + ", media=" + this.getMedia() + ", networkname=" + this.getNetworkname() + ", track_id=" + this.getTrack_id() + ", track_name=" + this.getTrack_name() + ", account_id=" + this.getAccount_id() + ", campaign_id=" + this.getCampaign_id() + ", campaign_name=" + this.getCampaign_name() + ", adgroup_id=" + this.getAdgroup_id() + ", adgroup_name=" + this.getAdgroup_name() + ", creative_id=" + this.getCreative_id() + ", creative_name=" + this.getCreative_name() + ", model=" + this.getModel() + ", imei=" + this.getImei() + ", androidid=" + this.getAndroidid() + ", oaid=" + this.getOaid() + ", mac=" + this.getMac() + ", idfa=" + this.getIdfa() + ", caid1=" + this.getCaid1() + ", caid2=" + this.getCaid2() + ", ts=" + this.getTs() + ", ip=" + this.getIp() + ", ua=" + this.getUa() + ", ipua=" + this.getIpua() + ", callback=" + this.getCallback() + ", csite=" + this.getCsite() + ", ctype=" + this.getCtype() + ", siteid=" + this.getSiteid() + ", convert=" + this.getConvert() + ", request_id=" + this.getRequest_id() + ", mid1=" + this.getMid1() + ", mid2=" + this.getMid2() + ", mid3=" + this.getMid3() + ", mid4=" + this.getMid4() + ", mid5=" + this.getMid5() + ", mid6=" + this.getMid6() + ")";
    }
}
