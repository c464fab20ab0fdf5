/*
 * Carries one ad-tracking record as a mutable bean of 29 nullable fields: tracking and
 * campaign-hierarchy ids, device identifiers, request network data and a callback value. Callers
 * fill it through the setters and read it back through the getters, and nothing is validated,
 * defaulted or derived from another field. Equality, hashing and the text form each walk every
 * field, so two records match only when all 29 fields match, with null matching only null.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import java.util.Date;

/**
 * 百度搜索 mongodb 实体
 */
public class BaiduSearchEntity {
  /**
   * Compared and hashed like every other field, so two records that share an id but differ in any
   * other field are not equal and will usually hash differently.
   */
  private String id;

  private Long logId;

  /**
   * Kept next to the Integer ts with nothing tying the two together, so setting one leaves the
   * other unchanged. The Date is stored and returned by reference, so changing it through a
   * getter's result changes this record, its equality and its hash.
   */
  private Date tsDate;

  private String appKey;

  /**
   * A boxed Integer that may be null; equals compares it with Integer.equals, so two distinct
   * Integer objects holding 1 still count as equal.
   */
  private Integer platform;

  private String media;

  private String networkname;

  /**
   * A Long, hashed with Long.hashCode, which folds the high 32 bits into the low 32; for small
   * non-negative ids such as 5 the hash is just 5.
   */
  private Long track_id;

  private String track_name;

  private String account_id;

  private String campaign_id;

  private String adgroup_id;

  private String creative_id;

  private String os_version;

  private String imei;

  private String androidid;

  private String oaid;

  private String oaid_md5;

  private String mac;

  private String idfa;

  private String caid1;

  private String caid2;

  /**
   * An Integer rather than a Long, held separately from tsDate, with no conversion done between
   * the two in this class.
   */
  private Integer ts;

  private String ip;

  private String ua;

  private String ipua;

  private String callback;

  private String interactionsType;

  private String request_id;

  public String getId() {
    return this.id;
  }

  public Long getLogId() {
    return this.logId;
  }

  public Date getTsDate() {
    return this.tsDate;
  }

  public String getAppKey() {
    return this.appKey;
  }

  public Integer getPlatform() {
    return this.platform;
  }

  public String getMedia() {
    return this.media;
  }

  public String getNetworkname() {
    return this.networkname;
  }

  /**
   * Accessor names keep the field's underscore, so bean tools that read properties from getters
   * see this property as track_id, not a camel-cased name.
   */
  public Long getTrack_id() {
    return this.track_id;
  }

  public String getTrack_name() {
    return this.track_name;
  }

  public String getAccount_id() {
    return this.account_id;
  }

  public String getCampaign_id() {
    return this.campaign_id;
  }

  public String getAdgroup_id() {
    return this.adgroup_id;
  }

  public String getCreative_id() {
    return this.creative_id;
  }

  public String getOs_version() {
    return this.os_version;
  }

  public String getImei() {
    return this.imei;
  }

  public String getAndroidid() {
    return this.androidid;
  }

  public String getOaid() {
    return this.oaid;
  }

  public String getOaid_md5() {
    return this.oaid_md5;
  }

  public String getMac() {
    return this.mac;
  }

  public String getIdfa() {
    return this.idfa;
  }

  public String getCaid1() {
    return this.caid1;
  }

  public String getCaid2() {
    return this.caid2;
  }

  public Integer getTs() {
    return this.ts;
  }

  public String getIp() {
    return this.ip;
  }

  public String getUa() {
    return this.ua;
  }

  public String getIpua() {
    return this.ipua;
  }

  public String getCallback() {
    return this.callback;
  }

  public String getInteractionsType() {
    return this.interactionsType;
  }

  public String getRequest_id() {
    return this.request_id;
  }

  /**
   * Each setter stores its argument exactly as given, with no null check, trimming or copying;
   * passing null clears the field.
   */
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

  public void setAccount_id(final String account_id) {
    this.account_id = account_id;
  }

  public void setCampaign_id(final String campaign_id) {
    this.campaign_id = campaign_id;
  }

  public void setAdgroup_id(final String adgroup_id) {
    this.adgroup_id = adgroup_id;
  }

  public void setCreative_id(final String creative_id) {
    this.creative_id = creative_id;
  }

  public void setOs_version(final String os_version) {
    this.os_version = os_version;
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

  public void setOaid_md5(final String oaid_md5) {
    this.oaid_md5 = oaid_md5;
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

  public void setInteractionsType(final String interactionsType) {
    this.interactionsType = interactionsType;
  }

  public void setRequest_id(final String request_id) {
    this.request_id = request_id;
  }

  /**
   * Returns true only when the other object is this same type, agrees through canEqual, and has
   * every one of the 29 fields equal, with null matching only null.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    // An instanceof test rather than a getClass comparison, so a subclass instance can reach the
    // field checks; canEqual below then decides whether that pairing is allowed.
    if (!(o instanceof BaiduSearchEntity)) return false;
    final BaiduSearchEntity other = (BaiduSearchEntity) o;
    // Asks the other object whether it accepts this one. A subclass that overrides canEqual to
    // accept only its own type makes both directions of the comparison fail, which keeps equals
    // symmetric.
    if (!other.canEqual((Object) this)) return false;
    // The four numeric fields are checked before the strings and the Date. Since every check must
    // pass, this order changes only how soon a mismatch returns, not the result.
    final Object this$logId = this.getLogId();
    final Object other$logId = other.getLogId();
    // Null-safe pattern used for every field: when this side is null the other side must also be
    // null; otherwise equals decides. Example: logId null against 7 returns false, and null
    // against null moves on to platform.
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
    // Date.equals compares the millisecond instants, so two separate Date objects for the same
    // moment count as equal.
    if (this$tsDate == null ? other$tsDate != null : !this$tsDate.equals(other$tsDate)) return false;
    final Object this$appKey = this.getAppKey();
    final Object other$appKey = other.getAppKey();
    if (this$appKey == null ? other$appKey != null : !this$appKey.equals(other$appKey)) return false;
    final Object this$media = this.getMedia();
    final Object other$media = other.getMedia();
    if (this$media == null ? other$media != null : !this$media.equals(other$media)) return false;
    final Object this$networkname = this.getNetworkname();
    final Object other$networkname = other.getNetworkname();
    if (this$networkname == null ? other$networkname != null : !this$networkname.equals(other$networkname)) return false;
    final Object this$track_name = this.getTrack_name();
    final Object other$track_name = other.getTrack_name();
    if (this$track_name == null ? other$track_name != null : !this$track_name.equals(other$track_name)) return false;
    final Object this$account_id = this.getAccount_id();
    final Object other$account_id = other.getAccount_id();
    if (this$account_id == null ? other$account_id != null : !this$account_id.equals(other$account_id)) return false;
    final Object this$campaign_id = this.getCampaign_id();
    final Object other$campaign_id = other.getCampaign_id();
    if (this$campaign_id == null ? other$campaign_id != null : !this$campaign_id.equals(other$campaign_id)) return false;
    final Object this$adgroup_id = this.getAdgroup_id();
    final Object other$adgroup_id = other.getAdgroup_id();
    if (this$adgroup_id == null ? other$adgroup_id != null : !this$adgroup_id.equals(other$adgroup_id)) return false;
    final Object this$creative_id = this.getCreative_id();
    final Object other$creative_id = other.getCreative_id();
    if (this$creative_id == null ? other$creative_id != null : !this$creative_id.equals(other$creative_id)) return false;
    final Object this$os_version = this.getOs_version();
    final Object other$os_version = other.getOs_version();
    if (this$os_version == null ? other$os_version != null : !this$os_version.equals(other$os_version)) return false;
    final Object this$imei = this.getImei();
    final Object other$imei = other.getImei();
    if (this$imei == null ? other$imei != null : !this$imei.equals(other$imei)) return false;
    final Object this$androidid = this.getAndroidid();
    final Object other$androidid = other.getAndroidid();
    if (this$androidid == null ? other$androidid != null : !this$androidid.equals(other$androidid)) return false;
    final Object this$oaid = this.getOaid();
    final Object other$oaid = other.getOaid();
    if (this$oaid == null ? other$oaid != null : !this$oaid.equals(other$oaid)) return false;
    final Object this$oaid_md5 = this.getOaid_md5();
    final Object other$oaid_md5 = other.getOaid_md5();
    if (this$oaid_md5 == null ? other$oaid_md5 != null : !this$oaid_md5.equals(other$oaid_md5)) return false;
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
    final Object this$ua = this.getUa();
    final Object other$ua = other.getUa();
    if (this$ua == null ? other$ua != null : !this$ua.equals(other$ua)) return false;
    final Object this$ipua = this.getIpua();
    final Object other$ipua = other.getIpua();
    if (this$ipua == null ? other$ipua != null : !this$ipua.equals(other$ipua)) return false;
    final Object this$callback = this.getCallback();
    final Object other$callback = other.getCallback();
    if (this$callback == null ? other$callback != null : !this$callback.equals(other$callback)) return false;
    final Object this$interactionsType = this.getInteractionsType();
    final Object other$interactionsType = other.getInteractionsType();
    // Strings are compared with String.equals, which is case-sensitive and exact, so a trailing
    // space in interactionsType or a different letter case is enough to make two records unequal.
    if (this$interactionsType == null ? other$interactionsType != null : !this$interactionsType.equals(other$interactionsType)) return false;
    final Object this$request_id = this.getRequest_id();
    final Object other$request_id = other.getRequest_id();
    if (this$request_id == null ? other$request_id != null : !this$request_id.equals(other$request_id)) return false;
    // Reached only after all 29 fields have passed their checks; any single mismatch has already
    // returned false.
    return true;
  }

  /**
   * Returns true for this type and any subclass; a subclass that adds fields to equality can
   * override it to refuse plain instances of this class.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof BaiduSearchEntity;
  }

  @Override
  public int hashCode() {
    // Every field is mixed in with result = result * 59 + fieldHash, and 43 replaces the hash of a
    // null field, so a null field still shifts the result instead of adding zero.
    final int PRIME = 59;
    int result = 1;
    final Object $logId = this.getLogId();
    // Example: with logId null, result becomes 1 * 59 + 43 = 102; if platform then holds 2, whose
    // Integer hash is 2, result becomes 102 * 59 + 2 = 6020.
    result = result * PRIME + ($logId == null ? 43 : $logId.hashCode());
    final Object $platform = this.getPlatform();
    result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
    final Object $track_id = this.getTrack_id();
    // Uses the same fields as equals, so records that are equal always get equal hashes. Changing
    // any field afterwards changes the hash, so a record should not be changed while it sits in a
    // hash-based set or map key.
    result = result * PRIME + ($track_id == null ? 43 : $track_id.hashCode());
    final Object $ts = this.getTs();
    result = result * PRIME + ($ts == null ? 43 : $ts.hashCode());
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $tsDate = this.getTsDate();
    // Date.hashCode is derived from the millisecond instant, so equal Dates hash alike regardless
    // of object identity.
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
    final Object $adgroup_id = this.getAdgroup_id();
    result = result * PRIME + ($adgroup_id == null ? 43 : $adgroup_id.hashCode());
    final Object $creative_id = this.getCreative_id();
    result = result * PRIME + ($creative_id == null ? 43 : $creative_id.hashCode());
    final Object $os_version = this.getOs_version();
    result = result * PRIME + ($os_version == null ? 43 : $os_version.hashCode());
    final Object $imei = this.getImei();
    result = result * PRIME + ($imei == null ? 43 : $imei.hashCode());
    final Object $androidid = this.getAndroidid();
    result = result * PRIME + ($androidid == null ? 43 : $androidid.hashCode());
    final Object $oaid = this.getOaid();
    result = result * PRIME + ($oaid == null ? 43 : $oaid.hashCode());
    final Object $oaid_md5 = this.getOaid_md5();
    result = result * PRIME + ($oaid_md5 == null ? 43 : $oaid_md5.hashCode());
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
    final Object $interactionsType = this.getInteractionsType();
    result = result * PRIME + ($interactionsType == null ? 43 : $interactionsType.hashCode());
    final Object $request_id = this.getRequest_id();
    result = result * PRIME + ($request_id == null ? 43 : $request_id.hashCode());
    // Int multiplication overflows and wraps silently across the 29 steps. The result is still the
    // same for equal records, only not predictable by hand.
    return result;
  }

  @Override
  public String toString() {
    // Lists all 29 fields in declaration order; null fields print as null, and tsDate prints
    // through Date.toString, which formats in the JVM's default time zone.
    return "BaiduSearchEntity(id=" + this.getId() + ", logId=" + this.getLogId() + ", tsDate=" + this.getTsDate() + ", appKey=" + this.getAppKey() + ", platform=" + this.getPlatform() + ", media=" + this.getMedia() + ", networkname=" + this.getNetworkname() + ", track_id=" + this.getTrack_id() + ", track_name=" + this.getTrack_name() + ", account_id=" + this.getAccount_id() + ", campaign_id=" + this.getCampaign_id() + ", adgroup_id=" + this.getAdgroup_id() + ", creative_id=" + this.getCreative_id() + ", os_version=" + this.getOs_version() + ", imei=" + this.getImei() + ", androidid=" + this.getAndroidid() + ", oaid=" + this.getOaid() + ", oaid_md5=" + this.getOaid_md5() + ", mac=" + this.getMac() + ", idfa=" + this.getIdfa() + ", caid1=" + this.getCaid1() + ", caid2=" + this.getCaid2() + ", ts=" + this.getTs() + ", ip=" + this.getIp() + ", ua=" + this.getUa() + ", ipua=" + this.getIpua() + ", callback=" + this.getCallback() + ", interactionsType=" + this.getInteractionsType() + ", request_id=" + this.getRequest_id() + ")";
  }
}
