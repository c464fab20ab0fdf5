/*
 * Holds one device's identifiers (device id, IP, IMEI, Android id, OAID, IDFA, IDFV, two CAIDs,
 * dci) together with its project, platform, channel, sub-channel and app key, as a mutable bean
 * with value equality over all fifteen fields. Callers fill it through the setters. equals,
 * hashCode and toString each read every field through its getter, in the same declared order, so a
 * field added later has to be added to all three. Lombok's @Data does not generate a method the
 * class already declares, so the hand-written methods shown here are the ones that run.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class UniqueDeviceUpdateParam {
	
	private String projectId;
	
	private String platform;
	
	private String channel;
	
	private String subchan;
	
	private String appKey;
	
	private String deviceId;
	
	private String ip;
	
	private String imei;
	
	private String androidid;
	
	private String dci;
	
	private String oaid;

	private String idfa;
	
	private String idfv;
	
	private String caid1;
	
	private String caid2;
	
	/**
	 * Getters return the stored reference as is, with no default, so every field reads null until
	 * its setter has been called.
	 */
	public String getProjectId() {
		return projectId;
	}

	public String getPlatform() {
		return platform;
	}

	public String getChannel() {
		return channel;
	}

	public String getSubchan() {
		return subchan;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getIp() {
		return ip;
	}

	public String getImei() {
		return imei;
	}

	public String getAndroidid() {
		return androidid;
	}

	public String getDci() {
		return dci;
	}

	public String getOaid() {
		return oaid;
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

	/**
	 * Setters store the argument without trimming, validation or copying, so null and "" are both
	 * kept and, under equals, count as different values.
	 */
	public void setProjectId(final String projectId) {
		this.projectId = projectId;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public void setChannel(final String channel) {
		this.channel = channel;
	}

	public void setSubchan(final String subchan) {
		this.subchan = subchan;
	}

	public void setAppKey(final String appKey) {
		this.appKey = appKey;
	}

	public void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public void setImei(final String imei) {
		this.imei = imei;
	}

	public void setAndroidid(final String androidid) {
		this.androidid = androidid;
	}

	public void setDci(final String dci) {
		this.dci = dci;
	}

	public void setOaid(final String oaid) {
		this.oaid = oaid;
	}

	public void setIdfa(final String idfa) {
		this.idfa = idfa;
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
	 * Compares the fields one at a time in declared order and returns false at the first mismatch,
	 * so a difference in projectId ends the check before any device identifier is read.
	 */
	@Override
	public boolean equals(final Object o) {
		// Identity shortcut: an object always equals itself, even when every field is null.
		if (o == this) return true;
		if (!(o instanceof UniqueDeviceUpdateParam)) return false;
		UniqueDeviceUpdateParam other = (UniqueDeviceUpdateParam) o;
		// Asks the other object whether it accepts this one, so a subclass that overrides canEqual
		// to refuse plain instances keeps equals symmetric in both directions.
		if (!other.canEqual(this)) return false;
		// Each pair uses the same null-safe test: two nulls match, null against non-null does not
		// match, and otherwise String.equals decides, which is case-sensitive ("ABC" differs from
		// "abc").
		final Object this$projectId = this.getProjectId();
		final Object other$projectId = other.getProjectId();
		if (this$projectId == null ? other$projectId != null : !this$projectId.equals(other$projectId))
			return false;
		final Object this$platform = this.getPlatform();
		final Object other$platform = other.getPlatform();
		if (this$platform == null ? other$platform != null : !this$platform.equals(other$platform))
			return false;
		final Object this$channel = this.getChannel();
		final Object other$channel = other.getChannel();
		if (this$channel == null ? other$channel != null : !this$channel.equals(other$channel))
			return false;
		final Object this$subchan = this.getSubchan();
		final Object other$subchan = other.getSubchan();
		if (this$subchan == null ? other$subchan != null : !this$subchan.equals(other$subchan))
			return false;
		final Object this$appKey = this.getAppKey();
		final Object other$appKey = other.getAppKey();
		if (this$appKey == null ? other$appKey != null : !this$appKey.equals(other$appKey))
			return false;
		final Object this$deviceId = this.getDeviceId();
		final Object other$deviceId = other.getDeviceId();
		if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId))
			return false;
		final Object this$ip = this.getIp();
		final Object other$ip = other.getIp();
		// Same null-safe test as the other fields, written on one line.
		if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
		final Object this$imei = this.getImei();
		final Object other$imei = other.getImei();
		if (this$imei == null ? other$imei != null : !this$imei.equals(other$imei))
			return false;
		final Object this$androidid = this.getAndroidid();
		final Object other$androidid = other.getAndroidid();
		if (this$androidid == null ? other$androidid != null : !this$androidid.equals(other$androidid))
			return false;
		final Object this$dci = this.getDci();
		final Object other$dci = other.getDci();
		if (this$dci == null ? other$dci != null : !this$dci.equals(other$dci))
			return false;
		final Object this$oaid = this.getOaid();
		final Object other$oaid = other.getOaid();
		if (this$oaid == null ? other$oaid != null : !this$oaid.equals(other$oaid))
			return false;
		final Object this$idfa = this.getIdfa();
		final Object other$idfa = other.getIdfa();
		if (this$idfa == null ? other$idfa != null : !this$idfa.equals(other$idfa))
			return false;
		final Object this$idfv = this.getIdfv();
		final Object other$idfv = other.getIdfv();
		if (this$idfv == null ? other$idfv != null : !this$idfv.equals(other$idfv))
			return false;
		final Object this$caid1 = this.getCaid1();
		final Object other$caid1 = other.getCaid1();
		if (this$caid1 == null ? other$caid1 != null : !this$caid1.equals(other$caid1))
			return false;
		final Object this$caid2 = this.getCaid2();
		final Object other$caid2 = other.getCaid2();
		if (this$caid2 == null ? other$caid2 != null : !this$caid2.equals(other$caid2))
			return false;
		// Reached only when all fifteen field pairs matched.
		return true;
	}

	/**
	 * Any instance of this class or of a subclass is accepted here, and a subclass may narrow that
	 * by overriding this method.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof UniqueDeviceUpdateParam;
	}

	/**
	 * Built from the same fifteen fields that equals compares, so two objects that are equal
	 * always get the same hash.
	 */
	@Override
	public int hashCode() {
		// Folds each field in turn as result = result * 59 + h, where h is the String hash, or 43
		// for a null field. int arithmetic wraps silently on overflow, which only scrambles the
		// value further.
		final int PRIME = 59;
		int result = 1;
		final Object $projectId = this.getProjectId();
		// Worked example with projectId and platform both null: 1 * 59 + 43 = 102, then 102 * 59 +
		// 43 = 6061, and the remaining thirteen fields continue from 6061.
		result = result * PRIME + ($projectId == null ? 43 : $projectId.hashCode());
		final Object $platform = this.getPlatform();
		result = result * PRIME + ($platform == null ? 43 : $platform.hashCode());
		final Object $channel = this.getChannel();
		result = result * PRIME + ($channel == null ? 43 : $channel.hashCode());
		final Object $subchan = this.getSubchan();
		result = result * PRIME + ($subchan == null ? 43 : $subchan.hashCode());
		final Object $appKey = this.getAppKey();
		result = result * PRIME + ($appKey == null ? 43 : $appKey.hashCode());
		final Object $deviceId = this.getDeviceId();
		result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
		final Object $ip = this.getIp();
		result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
		final Object $imei = this.getImei();
		result = result * PRIME + ($imei == null ? 43 : $imei.hashCode());
		final Object $androidid = this.getAndroidid();
		result = result * PRIME + ($androidid == null ? 43 : $androidid.hashCode());
		final Object $dci = this.getDci();
		result = result * PRIME + ($dci == null ? 43 : $dci.hashCode());
		final Object $oaid = this.getOaid();
		result = result * PRIME + ($oaid == null ? 43 : $oaid.hashCode());
		final Object $idfa = this.getIdfa();
		result = result * PRIME + ($idfa == null ? 43 : $idfa.hashCode());
		final Object $idfv = this.getIdfv();
		result = result * PRIME + ($idfv == null ? 43 : $idfv.hashCode());
		final Object $caid1 = this.getCaid1();
		result = result * PRIME + ($caid1 == null ? 43 : $caid1.hashCode());
		final Object $caid2 = this.getCaid2();
		result = result * PRIME + ($caid2 == null ? 43 : $caid2.hashCode());
		// Field order matters here: swapping the values of two fields usually changes the hash
		// even though the same strings are present.
		return result;
	}

	/**
	 * Concatenation prints a null field as the text "null", so an unset field and one set to the
	 * string "null" look identical in this output. The output includes IP, IMEI and advertising
	 * ids, so they appear wherever the object is logged.
	 */
	@Override
	public String toString() {
		return "UniqueDeviceUpdateParam(projectId=" + this.getProjectId() + ", platform=" + this.getPlatform() + ", channel="
		+ this.getChannel() + ", subchan=" + this.getSubchan() + ", appKey=" + this.getAppKey() + ", deviceId="
		+ this.getDeviceId() + ", ip=" + this.getIp() + ", imei=" + this.getImei() + ", androidid="
		+ this.getAndroidid() + ", dci=" + this.getDci() + ", oaid=" + this.getOaid() + ", idfa=" + this.getIdfa()
		+ ", idfv=" + this.getIdfv() + ", caid1=" + this.getCaid1() + ", caid2=" + this.getCaid2() + ")";
	}
}
