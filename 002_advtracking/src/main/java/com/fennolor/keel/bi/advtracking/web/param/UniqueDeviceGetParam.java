/*
 * Mutable holder for eleven string values, each null until its setter runs, with hand-written
 * getters, setters and a toString that lists every field in declaration order. Lombok's @Data
 * fills in only equals, hashCode and a no-argument constructor, and equals and hashCode compare
 * all eleven fields.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class UniqueDeviceGetParam {

    /**
     * Camel-cased, so its JavaBeans property is projectId, unlike projectid in
     * BoostRankValidateParam; appKey differs from appkey in the same way.
     */
    private String projectId;

    /**
     * Kept as a String, not as the Integer used by PcClickParam.
     */
    private String platform;

    private String channel;

    private String subchan;

    private String appKey;

    private String deviceId;

    private String ip;

    private String imei;

    private String androidid;

    private String dci;

    private String idfv;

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

    public String getIdfv() {
        return idfv;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSubchan(String subchan) {
        this.subchan = subchan;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Stores the value as given; nothing here ties deviceId to the other identifier fields or
     * requires any of them to be set.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public void setDci(String dci) {
        this.dci = dci;
    }

    public void setIdfv(String idfv) {
        this.idfv = idfv;
    }

    @Override
    public String toString() {
        // Concatenation prints each unset field as null, so with only deviceId set to "d1" the
        // text reads "UniqueDeviceGetParam(projectId=null, ..., deviceId=d1, ip=null, ...,
        // idfv=null)".
        return "UniqueDeviceGetParam(" +
                "projectId=" + projectId +
                ", platform=" + platform +
                ", channel=" + channel +
                ", subchan=" + subchan +
                ", appKey=" + appKey +
                ", deviceId=" + deviceId +
                ", ip=" + ip +
                ", imei=" + imei +
                ", androidid=" + androidid +
                ", dci=" + dci +
                ", idfv=" + idfv +
                ")";
    }
}
