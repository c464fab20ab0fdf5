/*
 * Holds one click or impression tracking record as a flat, mutable set of values compared by
 * content. Fifty-six fields are public and can be read or written directly or through their getter
 * and setter; thirteen are private and reachable only through accessors. No method validates,
 * converts or derives anything: setters store what they receive, including null, and getters
 * return it unchanged. equals, hashCode and toString each walk all sixty-nine fields through the
 * getters, so changing any field changes equality, the hash and the printed text.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null until a
 * caller sets it, either by direct assignment on a public field or through a setter.
 */
public class ClickImpressionDTO {
  /**
   * Kept as raw text and never parsed here, so two records count as equal only when the strings
   * match character for character; the same instant written in another format makes the records
   * unequal.
   */
  public String logTime;//日志时间
  public String eventTime;//点击、曝光时间
  /**
   * Its accessors are spelled getDTimezone and setDTimezone with a capital D, so callers that
   * build accessor names from the field name must use that exact form.
   */
  public String dTimezone;//日志口径时区
  /**
   * Boxed Long, so it can be null when the record carries no id; equals treats two nulls as a
   * match and null against any number as a mismatch.
   */
  public Long logId;//日志id
  public String logType;//日志类型：曝光或点击
  /**
   * Boxed Integer compared with equals rather than ==, so equal values match even outside the
   * small range the JVM caches as shared Integer objects.
   */
  public Integer pid;//每个渠道的唯一ID
  /**
   * Also a boxed Integer, so null stays distinct from zero in equals and in hashCode, where null
   * adds the constant 43 and zero adds 0.
   */
  public Integer platform;//来源平台
  public String networkname;//来源名称

  /**
   * Unlike the other tracking and campaign ids in this class, which are Strings, this one is a
   * Long, so a caller holding the id as text must convert it before calling the setter.
   */
  public Long track_id;//渠道方跟踪链接id
  public String track_name;//渠道方跟踪链接name

  /**
   * The account, campaign, ad group and creative ids and names below are plain Strings with no
   * link between them; setting an id never fills or checks the matching name.
   */
  public String account_id;//渠道方账户id
  public String campaign_id;//渠道方广告计划id
  public String campaign_name;//渠道方广告计划名称
  public String adgroup_id;//渠道方广告组id

  public String adgroup_name;//渠道方广告组name
  public String creative_id;//渠道方广告创意id
  public String creative_name;//渠道方广告创意name

  /**
   * Each device identifier here is a separate String with no format check, so an empty string and
   * null are different values in equals, in hashCode and in toString.
   */
  public String os_version;//操作系统版本
  public String model;//机型型号
  public String imei;//android imei号码;
  public String androidid;//android id 号码
  public String oaid;//android oaid 号码
  public String oaid_md5;//android oaid_md5 号码
  public String mac;//设备的MAC地址
  public String idfa;//ios idfa
  public String idfa_md5;//ios idfa md5
  public String idfv;//ios idfv
  /**
   * caid1 and caid2 are separate from the private caid field further down; all three are set,
   * compared, hashed and printed independently.
   */
  public String caid1;
  public String caid2;

  /**
   * Set independently of logTime and eventTime; nothing in this class keeps the three time values
   * consistent with each other.
   */
  public Long ts;//服务器收到上报链接的时间

  /**
   * Stored exactly as given, with no trimming or address parsing, so values that differ only in
   * whitespace or letter case make two records unequal.
   */
  public String ip;//广告点击用户的ip
  public String ua;//广告点击设备的UA信息
  /**
   * callback and callback_param are kept as received and never decoded, so an encoded and a
   * decoded form of the same value are different Strings to equals.
   */
  public String callback;//回调参数
  public String callback_param;//回调参数
  public String csite;

  /**
   * siteid, ctype and convert are free-form Strings; no code here restricts them to a set of
   * allowed values.
   */
  public String siteid;//广告位id
  public String ctype;
  public String convert;

  public String request_id;//广告请求id
  /**
   * The six mid slots are independent fields, each compared and hashed on its own, and their order
   * matters: swapping two values gives records that are not equal and almost always gives a
   * different hash.
   */
  public String mid1;
  public String mid2;
  public String mid3;
  public String mid4;
  public String mid5;
  public String mid6;

  /**
   * Named in camel case while most neighbouring fields use underscores; the accessor is getAppKey,
   * so the bean property name follows this spelling.
   */
  public String appKey;//AppKey
  public String interactionsType;
  public String photoid;
  public String element_info;
  public String click_id;
  /**
   * Held as a single String; any structure inside it is not parsed or checked by this class.
   */
  public String creative_components_info;//广告创意组件信息

  public String mission_id;//任务id

  public String traffic_source;//流量来源

  public String event_id;//事件ID

  /**
   * geo and bdid are the last fields declared and also the last ones compared in equals and folded
   * into hashCode.
   */
  public String geo;//地域编码
  public String bdid;

  /**
   * The fields from here on are private, so outside code can read or change them only through the
   * getters and setters, unlike the public fields above, which can also be accessed directly.
   */
  private String caid;
  private String os;
  private String media;
  /**
   * Boxed Boolean with three states: null when unset, TRUE or FALSE; it is the first field equals
   * compares and the first one hashCode folds in.
   */
  private Boolean booking;
  private String track_type;
  private String bd_vid;
  private String redirect_flag;
  private String group_id;
  private String group_name;
  private String app_id;
  private String app_name;
  private String channel_id;
  private String channel_name;



  /**
   * The getters return the stored reference unchanged, with no copy, default value or null check,
   * so an unset field comes back as null.
   */
  public String getCaid() {
    return this.caid;
  }

  public String getOs() {
    return this.os;
  }

  public String getMedia() {
    return this.media;
  }

  /**
   * Returns a Boolean, not a primitive; a caller that assigns the result to a boolean throws a
   * NullPointerException when the field is still unset.
   */
  public Boolean getBooking() {
    return this.booking;
  }

  public String getTrack_type() {
    return this.track_type;
  }

  public String getBd_vid() {
    return this.bd_vid;
  }

  public String getRedirect_flag() {
    return this.redirect_flag;
  }

  public String getGroup_id() {
    return this.group_id;
  }

  public String getGroup_name() {
    return this.group_name;
  }

  public String getApp_id() {
    return this.app_id;
  }

  public String getApp_name() {
    return this.app_name;
  }

  public String getChannel_id() {
    return this.channel_id;
  }

  public String getChannel_name() {
    return this.channel_name;
  }

  /**
   * Returns the same value a caller would get by reading the public field directly; getters and
   * field access reach the same storage.
   */
  public String getLogTime() {
    return this.logTime;
  }

  public String getEventTime() {
    return this.eventTime;
  }

  /**
   * Capital D in the name as noted on the field; returns the same String as a direct read of
   * dTimezone.
   */
  public String getDTimezone() {
    return this.dTimezone;
  }

  public Long getLogId() {
    return this.logId;
  }

  public String getLogType() {
    return this.logType;
  }

  public Integer getPid() {
    return this.pid;
  }

  public Integer getPlatform() {
    return this.platform;
  }

  public String getNetworkname() {
    return this.networkname;
  }

  /**
   * Returns the boxed Long, so a caller unboxing to long throws a NullPointerException when no id
   * was set.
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

  public String getCampaign_name() {
    return this.campaign_name;
  }

  public String getAdgroup_id() {
    return this.adgroup_id;
  }

  public String getAdgroup_name() {
    return this.adgroup_name;
  }

  public String getCreative_id() {
    return this.creative_id;
  }

  public String getCreative_name() {
    return this.creative_name;
  }

  public String getOs_version() {
    return this.os_version;
  }

  public String getModel() {
    return this.model;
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

  public String getIdfa_md5() {
    return this.idfa_md5;
  }

  public String getIdfv() {
    return this.idfv;
  }

  public String getCaid1() {
    return this.caid1;
  }

  public String getCaid2() {
    return this.caid2;
  }

  /**
   * Returns the boxed Long; null means the value was never set and is distinct from 0.
   */
  public Long getTs() {
    return this.ts;
  }

  public String getIp() {
    return this.ip;
  }

  public String getUa() {
    return this.ua;
  }

  public String getCallback() {
    return this.callback;
  }

  public String getCallback_param() {
    return this.callback_param;
  }

  public String getCsite() {
    return this.csite;
  }

  public String getSiteid() {
    return this.siteid;
  }

  public String getCtype() {
    return this.ctype;
  }

  public String getConvert() {
    return this.convert;
  }

  public String getRequest_id() {
    return this.request_id;
  }

  public String getMid1() {
    return this.mid1;
  }

  public String getMid2() {
    return this.mid2;
  }

  public String getMid3() {
    return this.mid3;
  }

  public String getMid4() {
    return this.mid4;
  }

  public String getMid5() {
    return this.mid5;
  }

  public String getMid6() {
    return this.mid6;
  }

  public String getAppKey() {
    return this.appKey;
  }

  public String getInteractionsType() {
    return this.interactionsType;
  }

  public String getPhotoid() {
    return this.photoid;
  }

  public String getElement_info() {
    return this.element_info;
  }

  public String getClick_id() {
    return this.click_id;
  }

  public String getCreative_components_info() {
    return this.creative_components_info;
  }

  public String getMission_id() {
    return this.mission_id;
  }

  public String getTraffic_source() {
    return this.traffic_source;
  }

  public String getEvent_id() {
    return this.event_id;
  }

  public String getGeo() {
    return this.geo;
  }

  public String getBdid() {
    return this.bdid;
  }

  /**
   * Each setter assigns its argument as is, accepting null and never validating it, and a later
   * call overwrites the earlier value without trace.
   */
  public void setCaid(final String caid) {
    this.caid = caid;
  }

  public void setOs(final String os) {
    this.os = os;
  }

  public void setMedia(final String media) {
    this.media = media;
  }

  /**
   * Passing null resets the field to its unset state, which equals and hashCode then treat as a
   * value of its own.
   */
  public void setBooking(final Boolean booking) {
    this.booking = booking;
  }

  public void setTrack_type(final String track_type) {
    this.track_type = track_type;
  }

  public void setBd_vid(final String bd_vid) {
    this.bd_vid = bd_vid;
  }

  public void setRedirect_flag(final String redirect_flag) {
    this.redirect_flag = redirect_flag;
  }

  public void setGroup_id(final String group_id) {
    this.group_id = group_id;
  }

  public void setGroup_name(final String group_name) {
    this.group_name = group_name;
  }

  public void setApp_id(final String app_id) {
    this.app_id = app_id;
  }

  public void setApp_name(final String app_name) {
    this.app_name = app_name;
  }

  public void setChannel_id(final String channel_id) {
    this.channel_id = channel_id;
  }

  public void setChannel_name(final String channel_name) {
    this.channel_name = channel_name;
  }

  /**
   * Same effect as assigning the public field directly; nothing else in the class reacts to the
   * change.
   */
  public void setLogTime(final String logTime) {
    this.logTime = logTime;
  }

  public void setEventTime(final String eventTime) {
    this.eventTime = eventTime;
  }

  /**
   * Stores the value in dTimezone; the setter name differs from the field name only by the capital
   * D.
   */
  public void setDTimezone(final String dTimezone) {
    this.dTimezone = dTimezone;
  }

  public void setLogId(final Long logId) {
    this.logId = logId;
  }

  public void setLogType(final String logType) {
    this.logType = logType;
  }

  public void setPid(final Integer pid) {
    this.pid = pid;
  }

  public void setPlatform(final Integer platform) {
    this.platform = platform;
  }

  public void setNetworkname(final String networkname) {
    this.networkname = networkname;
  }

  /**
   * Takes a boxed Long, so callers holding the id as text must convert it before the call.
   */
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

  public void setOs_version(final String os_version) {
    this.os_version = os_version;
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

  public void setOaid_md5(final String oaid_md5) {
    this.oaid_md5 = oaid_md5;
  }

  public void setMac(final String mac) {
    this.mac = mac;
  }

  public void setIdfa(final String idfa) {
    this.idfa = idfa;
  }

  public void setIdfa_md5(final String idfa_md5) {
    this.idfa_md5 = idfa_md5;
  }

  public void setIdfv(final String idfv) {
    this.idfv = idfv;
  }

  public void setCaid1(final String caid1) {
    this.caid1 = caid1;
  }

  public void setCaid2(final String caid2) {
    this.caid2 = caid2;
  }

  /**
   * Only stores the number; it is not compared with logTime or eventTime.
   */
  public void setTs(final Long ts) {
    this.ts = ts;
  }

  public void setIp(final String ip) {
    this.ip = ip;
  }

  public void setUa(final String ua) {
    this.ua = ua;
  }

  public void setCallback(final String callback) {
    this.callback = callback;
  }

  public void setCallback_param(final String callback_param) {
    this.callback_param = callback_param;
  }

  public void setCsite(final String csite) {
    this.csite = csite;
  }

  public void setSiteid(final String siteid) {
    this.siteid = siteid;
  }

  public void setCtype(final String ctype) {
    this.ctype = ctype;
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

  public void setAppKey(final String appKey) {
    this.appKey = appKey;
  }

  public void setInteractionsType(final String interactionsType) {
    this.interactionsType = interactionsType;
  }

  public void setPhotoid(final String photoid) {
    this.photoid = photoid;
  }

  public void setElement_info(final String element_info) {
    this.element_info = element_info;
  }

  public void setClick_id(final String click_id) {
    this.click_id = click_id;
  }

  public void setCreative_components_info(final String creative_components_info) {
    this.creative_components_info = creative_components_info;
  }

  public void setMission_id(final String mission_id) {
    this.mission_id = mission_id;
  }

  public void setTraffic_source(final String traffic_source) {
    this.traffic_source = traffic_source;
  }

  public void setEvent_id(final String event_id) {
    this.event_id = event_id;
  }

  public void setGeo(final String geo) {
    this.geo = geo;
  }

  public void setBdid(final String bdid) {
    this.bdid = bdid;
  }

  /**
   * Two records are equal only when they are the same class family and every one of the sixty-nine
   * fields matches, using null-safe equals for each field; the first mismatch returns false at
   * once, so the order only affects speed, not the result.
   */
  @Override
  public boolean equals(final Object o) {
    // Same reference: it is trivially equal, and the field walk is skipped.
    if (o == this) return true;
    // The instanceof test also rejects null, because null is never an instance of any type, so
    // equals(null) returns false without throwing.
    if (!(o instanceof ClickImpressionDTO)) return false;
    final ClickImpressionDTO other = (ClickImpressionDTO) o;
    // Asks the other object whether it accepts this one; a subclass that overrides canEqual to
    // require its own type can refuse, which keeps a.equals(b) and b.equals(a) in agreement.
    if (!other.canEqual((Object) this)) return false;
    // Each comparison follows the same pattern: if this side is null the other must also be null,
    // otherwise this value's equals decides, so two nulls match and null never matches a value.
    final Object this$booking = this.getBooking();
    final Object other$booking = other.getBooking();
    if (this$booking == null ? other$booking != null : !this$booking.equals(other$booking)) return false;
    // Long and Integer values are compared with equals, so a Long 5 and an Integer 5 would not
    // match, but the getters always return the declared type, so like types are compared here.
    final Object this$logId = this.getLogId();
    final Object other$logId = other.getLogId();
    if (this$logId == null ? other$logId != null : !this$logId.equals(other$logId)) return false;
    final Object this$pid = this.getPid();
    final Object other$pid = other.getPid();
    if (this$pid == null ? other$pid != null : !this$pid.equals(other$pid)) return false;
    final Object this$platform = this.getPlatform();
    final Object other$platform = other.getPlatform();
    if (this$platform == null ? other$platform != null : !this$platform.equals(other$platform)) return false;
    final Object this$track_id = this.getTrack_id();
    final Object other$track_id = other.getTrack_id();
    if (this$track_id == null ? other$track_id != null : !this$track_id.equals(other$track_id)) return false;
    // Comparing ts exactly means two records with the same content received at different server
    // times are not equal.
    final Object this$ts = this.getTs();
    final Object other$ts = other.getTs();
    if (this$ts == null ? other$ts != null : !this$ts.equals(other$ts)) return false;
    // Strings from here on compare by exact characters, case and whitespace included.
    final Object this$caid = this.getCaid();
    final Object other$caid = other.getCaid();
    if (this$caid == null ? other$caid != null : !this$caid.equals(other$caid)) return false;
    final Object this$os = this.getOs();
    final Object other$os = other.getOs();
    if (this$os == null ? other$os != null : !this$os.equals(other$os)) return false;
    final Object this$media = this.getMedia();
    final Object other$media = other.getMedia();
    if (this$media == null ? other$media != null : !this$media.equals(other$media)) return false;
    final Object this$track_type = this.getTrack_type();
    final Object other$track_type = other.getTrack_type();
    if (this$track_type == null ? other$track_type != null : !this$track_type.equals(other$track_type)) return false;
    final Object this$bd_vid = this.getBd_vid();
    final Object other$bd_vid = other.getBd_vid();
    if (this$bd_vid == null ? other$bd_vid != null : !this$bd_vid.equals(other$bd_vid)) return false;
    final Object this$redirect_flag = this.getRedirect_flag();
    final Object other$redirect_flag = other.getRedirect_flag();
    if (this$redirect_flag == null ? other$redirect_flag != null : !this$redirect_flag.equals(other$redirect_flag))
      return false;
    final Object this$group_id = this.getGroup_id();
    final Object other$group_id = other.getGroup_id();
    if (this$group_id == null ? other$group_id != null : !this$group_id.equals(other$group_id)) return false;
    final Object this$group_name = this.getGroup_name();
    final Object other$group_name = other.getGroup_name();
    if (this$group_name == null ? other$group_name != null : !this$group_name.equals(other$group_name)) return false;
    final Object this$app_id = this.getApp_id();
    final Object other$app_id = other.getApp_id();
    if (this$app_id == null ? other$app_id != null : !this$app_id.equals(other$app_id)) return false;
    final Object this$app_name = this.getApp_name();
    final Object other$app_name = other.getApp_name();
    if (this$app_name == null ? other$app_name != null : !this$app_name.equals(other$app_name)) return false;
    final Object this$channel_id = this.getChannel_id();
    final Object other$channel_id = other.getChannel_id();
    if (this$channel_id == null ? other$channel_id != null : !this$channel_id.equals(other$channel_id)) return false;
    final Object this$channel_name = this.getChannel_name();
    final Object other$channel_name = other.getChannel_name();
    if (this$channel_name == null ? other$channel_name != null : !this$channel_name.equals(other$channel_name))
      return false;
    final Object this$logTime = this.getLogTime();
    final Object other$logTime = other.getLogTime();
    if (this$logTime == null ? other$logTime != null : !this$logTime.equals(other$logTime)) return false;
    final Object this$eventTime = this.getEventTime();
    final Object other$eventTime = other.getEventTime();
    if (this$eventTime == null ? other$eventTime != null : !this$eventTime.equals(other$eventTime)) return false;
    final Object this$dTimezone = this.getDTimezone();
    final Object other$dTimezone = other.getDTimezone();
    if (this$dTimezone == null ? other$dTimezone != null : !this$dTimezone.equals(other$dTimezone)) return false;
    final Object this$logType = this.getLogType();
    final Object other$logType = other.getLogType();
    if (this$logType == null ? other$logType != null : !this$logType.equals(other$logType)) return false;
    final Object this$networkname = this.getNetworkname();
    final Object other$networkname = other.getNetworkname();
    if (this$networkname == null ? other$networkname != null : !this$networkname.equals(other$networkname))
      return false;
    final Object this$track_name = this.getTrack_name();
    final Object other$track_name = other.getTrack_name();
    if (this$track_name == null ? other$track_name != null : !this$track_name.equals(other$track_name)) return false;
    final Object this$account_id = this.getAccount_id();
    final Object other$account_id = other.getAccount_id();
    if (this$account_id == null ? other$account_id != null : !this$account_id.equals(other$account_id)) return false;
    final Object this$campaign_id = this.getCampaign_id();
    final Object other$campaign_id = other.getCampaign_id();
    if (this$campaign_id == null ? other$campaign_id != null : !this$campaign_id.equals(other$campaign_id))
      return false;
    final Object this$campaign_name = this.getCampaign_name();
    final Object other$campaign_name = other.getCampaign_name();
    if (this$campaign_name == null ? other$campaign_name != null : !this$campaign_name.equals(other$campaign_name))
      return false;
    // Comparison order does not follow field declaration order: the boxed non-String fields come
    // first, then the private Strings, then the public Strings.
    final Object this$adgroup_id = this.getAdgroup_id();
    final Object other$adgroup_id = other.getAdgroup_id();
    if (this$adgroup_id == null ? other$adgroup_id != null : !this$adgroup_id.equals(other$adgroup_id)) return false;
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
    final Object this$os_version = this.getOs_version();
    final Object other$os_version = other.getOs_version();
    if (this$os_version == null ? other$os_version != null : !this$os_version.equals(other$os_version)) return false;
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
    final Object this$oaid_md5 = this.getOaid_md5();
    final Object other$oaid_md5 = other.getOaid_md5();
    if (this$oaid_md5 == null ? other$oaid_md5 != null : !this$oaid_md5.equals(other$oaid_md5)) return false;
    final Object this$mac = this.getMac();
    final Object other$mac = other.getMac();
    if (this$mac == null ? other$mac != null : !this$mac.equals(other$mac)) return false;
    final Object this$idfa = this.getIdfa();
    final Object other$idfa = other.getIdfa();
    if (this$idfa == null ? other$idfa != null : !this$idfa.equals(other$idfa)) return false;
    final Object this$idfa_md5 = this.getIdfa_md5();
    final Object other$idfa_md5 = other.getIdfa_md5();
    if (this$idfa_md5 == null ? other$idfa_md5 != null : !this$idfa_md5.equals(other$idfa_md5)) return false;
    final Object this$idfv = this.getIdfv();
    final Object other$idfv = other.getIdfv();
    if (this$idfv == null ? other$idfv != null : !this$idfv.equals(other$idfv)) return false;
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
    final Object this$callback = this.getCallback();
    final Object other$callback = other.getCallback();
    if (this$callback == null ? other$callback != null : !this$callback.equals(other$callback)) return false;
    final Object this$callback_param = this.getCallback_param();
    final Object other$callback_param = other.getCallback_param();
    if (this$callback_param == null ? other$callback_param != null : !this$callback_param.equals(other$callback_param))
      return false;
    final Object this$csite = this.getCsite();
    final Object other$csite = other.getCsite();
    if (this$csite == null ? other$csite != null : !this$csite.equals(other$csite)) return false;
    final Object this$siteid = this.getSiteid();
    final Object other$siteid = other.getSiteid();
    if (this$siteid == null ? other$siteid != null : !this$siteid.equals(other$siteid)) return false;
    final Object this$ctype = this.getCtype();
    final Object other$ctype = other.getCtype();
    if (this$ctype == null ? other$ctype != null : !this$ctype.equals(other$ctype)) return false;
    final Object this$convert = this.getConvert();
    final Object other$convert = other.getConvert();
    if (this$convert == null ? other$convert != null : !this$convert.equals(other$convert)) return false;
    final Object this$request_id = this.getRequest_id();
    final Object other$request_id = other.getRequest_id();
    if (this$request_id == null ? other$request_id != null : !this$request_id.equals(other$request_id)) return false;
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
    final Object this$appKey = this.getAppKey();
    final Object other$appKey = other.getAppKey();
    if (this$appKey == null ? other$appKey != null : !this$appKey.equals(other$appKey)) return false;
    final Object this$interactionsType = this.getInteractionsType();
    final Object other$interactionsType = other.getInteractionsType();
    if (this$interactionsType == null ? other$interactionsType != null
      : !this$interactionsType.equals(other$interactionsType)) return false;
    final Object this$photoid = this.getPhotoid();
    final Object other$photoid = other.getPhotoid();
    if (this$photoid == null ? other$photoid != null : !this$photoid.equals(other$photoid)) return false;
    final Object this$element_info = this.getElement_info();
    final Object other$element_info = other.getElement_info();
    if (this$element_info == null ? other$element_info != null : !this$element_info.equals(other$element_info))
      return false;
    final Object this$click_id = this.getClick_id();
    final Object other$click_id = other.getClick_id();
    if (this$click_id == null ? other$click_id != null : !this$click_id.equals(other$click_id)) return false;
    final Object this$creative_components_info = this.getCreative_components_info();
    final Object other$creative_components_info = other.getCreative_components_info();
    if (this$creative_components_info == null ? other$creative_components_info != null
      : !this$creative_components_info.equals(other$creative_components_info)) return false;
    final Object this$mission_id = this.getMission_id();
    final Object other$mission_id = other.getMission_id();
    if (this$mission_id == null ? other$mission_id != null : !this$mission_id.equals(other$mission_id)) return false;
    final Object this$traffic_source = this.getTraffic_source();
    final Object other$traffic_source = other.getTraffic_source();
    if (this$traffic_source == null ? other$traffic_source != null
      : !this$traffic_source.equals(other$traffic_source)) return false;
    final Object this$event_id = this.getEvent_id();
    final Object other$event_id = other.getEvent_id();
    if (this$event_id == null ? other$event_id != null : !this$event_id.equals(other$event_id)) return false;
    final Object this$geo = this.getGeo();
    final Object other$geo = other.getGeo();
    if (this$geo == null ? other$geo != null : !this$geo.equals(other$geo)) return false;
    final Object this$bdid = this.getBdid();
    final Object other$bdid = other.getBdid();
    if (this$bdid == null ? other$bdid != null : !this$bdid.equals(other$bdid)) return false;
    // Reached only when all sixty-nine fields matched.
    return true;
  }

  /**
   * Returns true for any instance of this class or a subclass; equals calls it on the other object
   * so a subclass can narrow which objects it considers comparable.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof ClickImpressionDTO;
  }

  /**
   * Folds the same sixty-nine fields as equals into one int, in the same order, so equal records
   * always get equal hashes. Because the fields are mutable, a record whose fields change after it
   * is stored in a hash-based set or map is no longer found under its new hash.
   */
  @Override
  public int hashCode() {
    // Multiplying by 59 before each addition makes the result depend on field order as well as on
    // the values.
    final int PRIME = 59;
    // Starting from 1 instead of 0 keeps the leading fields from vanishing when many of them hash
    // to 0.
    int result = 1;
    // A null field adds 43. With all fields null, the first two steps give 1*59+43 = 102 and
    // 102*59+43 = 6061; a TRUE booking instead adds Boolean.hashCode's 1231, giving 1*59+1231 =
    // 1290 after the first step.
    final Object $booking = this.getBooking();
    result = result * PRIME + ($booking == null ? 43 : $booking.hashCode());
    // Long.hashCode folds the high and low 32 bits together with XOR, so a logId of 5 adds 5 and a
    // null logId adds 43.
    final Object $logId = this.getLogId();
    result = result * PRIME + ($logId == null ? 43 : $logId.hashCode());
    final Object $pid = this.getPid();
    result = result * PRIME + ($pid == null ? 43 : $pid.hashCode());
    final Object $platform = this.getPlatform();
    result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
    final Object $track_id = this.getTrack_id();
    result = result * PRIME + ($track_id == null ? 43 : $track_id.hashCode());
    final Object $ts = this.getTs();
    result = result * PRIME + ($ts == null ? 43 : $ts.hashCode());
    final Object $caid = this.getCaid();
    result = result * PRIME + ($caid == null ? 43 : $caid.hashCode());
    final Object $os = this.getOs();
    result = result * PRIME + ($os == null ? 43 : $os.hashCode());
    final Object $media = this.getMedia();
    result = result * PRIME + ($media == null ? 43 : $media.hashCode());
    final Object $track_type = this.getTrack_type();
    result = result * PRIME + ($track_type == null ? 43 : $track_type.hashCode());
    final Object $bd_vid = this.getBd_vid();
    result = result * PRIME + ($bd_vid == null ? 43 : $bd_vid.hashCode());
    final Object $redirect_flag = this.getRedirect_flag();
    result = result * PRIME + ($redirect_flag == null ? 43 : $redirect_flag.hashCode());
    final Object $group_id = this.getGroup_id();
    result = result * PRIME + ($group_id == null ? 43 : $group_id.hashCode());
    final Object $group_name = this.getGroup_name();
    result = result * PRIME + ($group_name == null ? 43 : $group_name.hashCode());
    final Object $app_id = this.getApp_id();
    result = result * PRIME + ($app_id == null ? 43 : $app_id.hashCode());
    final Object $app_name = this.getApp_name();
    result = result * PRIME + ($app_name == null ? 43 : $app_name.hashCode());
    final Object $channel_id = this.getChannel_id();
    result = result * PRIME + ($channel_id == null ? 43 : $channel_id.hashCode());
    final Object $channel_name = this.getChannel_name();
    result = result * PRIME + ($channel_name == null ? 43 : $channel_name.hashCode());
    final Object $logTime = this.getLogTime();
    result = result * PRIME + ($logTime == null ? 43 : $logTime.hashCode());
    final Object $eventTime = this.getEventTime();
    result = result * PRIME + ($eventTime == null ? 43 : $eventTime.hashCode());
    final Object $dTimezone = this.getDTimezone();
    result = result * PRIME + ($dTimezone == null ? 43 : $dTimezone.hashCode());
    final Object $logType = this.getLogType();
    result = result * PRIME + ($logType == null ? 43 : $logType.hashCode());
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
    final Object $os_version = this.getOs_version();
    result = result * PRIME + ($os_version == null ? 43 : $os_version.hashCode());
    final Object $model = this.getModel();
    result = result * PRIME + ($model == null ? 43 : $model.hashCode());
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
    final Object $idfa_md5 = this.getIdfa_md5();
    result = result * PRIME + ($idfa_md5 == null ? 43 : $idfa_md5.hashCode());
    final Object $idfv = this.getIdfv();
    result = result * PRIME + ($idfv == null ? 43 : $idfv.hashCode());
    final Object $caid1 = this.getCaid1();
    result = result * PRIME + ($caid1 == null ? 43 : $caid1.hashCode());
    final Object $caid2 = this.getCaid2();
    result = result * PRIME + ($caid2 == null ? 43 : $caid2.hashCode());
    final Object $ip = this.getIp();
    result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
    final Object $ua = this.getUa();
    result = result * PRIME + ($ua == null ? 43 : $ua.hashCode());
    final Object $callback = this.getCallback();
    result = result * PRIME + ($callback == null ? 43 : $callback.hashCode());
    final Object $callback_param = this.getCallback_param();
    result = result * PRIME + ($callback_param == null ? 43 : $callback_param.hashCode());
    final Object $csite = this.getCsite();
    result = result * PRIME + ($csite == null ? 43 : $csite.hashCode());
    final Object $siteid = this.getSiteid();
    result = result * PRIME + ($siteid == null ? 43 : $siteid.hashCode());
    final Object $ctype = this.getCtype();
    result = result * PRIME + ($ctype == null ? 43 : $ctype.hashCode());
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
    final Object $appKey = this.getAppKey();
    result = result * PRIME + ($appKey == null ? 43 : $appKey.hashCode());
    final Object $interactionsType = this.getInteractionsType();
    result = result * PRIME + ($interactionsType == null ? 43 : $interactionsType.hashCode());
    final Object $photoid = this.getPhotoid();
    result = result * PRIME + ($photoid == null ? 43 : $photoid.hashCode());
    final Object $element_info = this.getElement_info();
    result = result * PRIME + ($element_info == null ? 43 : $element_info.hashCode());
    final Object $click_id = this.getClick_id();
    result = result * PRIME + ($click_id == null ? 43 : $click_id.hashCode());
    final Object $creative_components_info = this.getCreative_components_info();
    result = result * PRIME + ($creative_components_info == null ? 43 : $creative_components_info.hashCode());
    final Object $mission_id = this.getMission_id();
    result = result * PRIME + ($mission_id == null ? 43 : $mission_id.hashCode());
    final Object $traffic_source = this.getTraffic_source();
    result = result * PRIME + ($traffic_source == null ? 43 : $traffic_source.hashCode());
    final Object $event_id = this.getEvent_id();
    result = result * PRIME + ($event_id == null ? 43 : $event_id.hashCode());
    final Object $geo = this.getGeo();
    result = result * PRIME + ($geo == null ? 43 : $geo.hashCode());
    final Object $bdid = this.getBdid();
    result = result * PRIME + ($bdid == null ? 43 : $bdid.hashCode());
    // The int arithmetic overflows and wraps many times over sixty-nine steps, which is expected;
    // the result may be negative, and only equal results for equal records matter.
    return result;
  }

  /**
   * Builds one line naming every field and its current value, read through the getters; a null
   * field prints as the word null.
   */
  @Override
  public String toString() {
    // The order here starts with the private fields and then follows the public fields'
    // declaration order, which differs from the order in equals; the text includes device
    // identifiers, ip and ua in full wherever it is logged or printed.
    return "ClickImpressionDTO(caid=" + this.getCaid() + ", os=" + this.getOs() + ", media=" + this.getMedia() + ", booking=" + this.getBooking() + ", track_type=" + this.getTrack_type() + ", bd_vid=" + this.getBd_vid() + ", redirect_flag=" + this.getRedirect_flag() + ", group_id=" + this.getGroup_id() + ", group_name=" + this.getGroup_name() + ", app_id=" + this.getApp_id() + ", app_name=" + this.getApp_name() + ", channel_id=" + this.getChannel_id() + ", channel_name=" + this.getChannel_name() + ", logTime=" + this.getLogTime() + ", eventTime=" + this.getEventTime() + ", dTimezone=" + this.getDTimezone() + ", logId=" + this.getLogId() + ", logType=" + this.getLogType() + ", pid=" + this.getPid() + ", platform=" + this.getPlatform() + ", networkname=" + this.getNetworkname() + ", track_id=" + this.getTrack_id() + ", track_name=" + this.getTrack_name() + ", account_id=" + this.getAccount_id() + ", campaign_id=" + this.getCampaign_id() + ", campaign_name=" + this.getCampaign_name() + ", adgroup_id=" + this.getAdgroup_id() + ", adgroup_name=" + this.getAdgroup_name() + ", creative_id=" + this.getCreative_id() + ", creative_name=" + this.getCreative_name() + ", os_version=" + this.getOs_version() + ", model=" + this.getModel() + ", imei=" + this.getImei() + ", androidid=" + this.getAndroidid() + ", oaid=" + this.getOaid() + ", oaid_md5=" + this.getOaid_md5() + ", mac=" + this.getMac() + ", idfa=" + this.getIdfa() + ", idfa_md5=" + this.getIdfa_md5() + ", idfv=" + this.getIdfv() + ", caid1=" + this.getCaid1() + ", caid2=" + this.getCaid2() + ", ts=" + this.getTs() + ", ip=" + this.getIp() + ", ua=" + this.getUa() + ", callback=" + this.getCallback() + ", callback_param=" + this.getCallback_param() + ", csite=" + this.getCsite() + ", siteid=" + this.getSiteid() + ", ctype=" + this.getCtype() + ", convert=" + this.getConvert() + ", request_id=" + this.getRequest_id() + ", mid1=" + this.getMid1() + ", mid2=" + this.getMid2() + ", mid3=" + this.getMid3() + ", mid4=" + this.getMid4() + ", mid5=" + this.getMid5() + ", mid6=" + this.getMid6() + ", appKey=" + this.getAppKey() + ", interactionsType=" + this.getInteractionsType() + ", photoid=" + this.getPhotoid() + ", element_info=" + this.getElement_info() + ", click_id=" + this.getClick_id() + ", creative_components_info=" + this.getCreative_components_info() + ", mission_id=" + this.getMission_id() + ", traffic_source=" + this.getTraffic_source() + ", event_id=" + this.getEvent_id() + ", geo=" + this.getGeo() + ", bdid=" + this.getBdid() + ")";
  }
}
