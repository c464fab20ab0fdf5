/*
 * Mutable holder for ten string values, each null until its setter runs, with hand-written
 * getters, setters and a toString that lists every field in declaration order. Lombok's @Data
 * skips any method written by hand, so here it adds only equals, hashCode and a no-argument
 * constructor, and equals and hashCode compare all ten fields.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class BoostRankValidateParam {

    /**
     * Spelled in lower case, so the JavaBeans property taken from its accessors is projectid, not
     * projectId as in UniqueDeviceGetParam and PcClickParam; appkey differs from appKey in the
     * same way.
     */
    private String projectid;

    private String appkey;

    /**
     * Kept as a String here, while PcClickParam holds platform as an Integer.
     */
    private String platform;

    private String channel;

    private String subchan;

    private String idfa;

    private String devicesystem;

    private String devicemodel;

    private String clientip;

    private String keyword;

    public String getProjectid() {
        return projectid;
    }

    public void setProjectid(String projectid) {
        this.projectid = projectid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSubchan() {
        return subchan;
    }

    public void setSubchan(String subchan) {
        this.subchan = subchan;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public String getDevicesystem() {
        return devicesystem;
    }

    public void setDevicesystem(String devicesystem) {
        this.devicesystem = devicesystem;
    }

    public String getDevicemodel() {
        return devicemodel;
    }

    public void setDevicemodel(String devicemodel) {
        this.devicemodel = devicemodel;
    }

    public String getClientip() {
        return clientip;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Like every setter here, this stores the argument unchanged, null included, with no trimming
     * or checks.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // Plain string concatenation prints an unset field as null, so with only keyword set to
        // "shoes" the result ends with ", clientip=null, keyword=shoes)".
        return "BoostRankValidateParam(" +
                "projectid=" + projectid +
                ", appkey=" + appkey +
                ", platform=" + platform +
                ", channel=" + channel +
                ", subchan=" + subchan +
                ", idfa=" + idfa +
                ", devicesystem=" + devicesystem +
                ", devicemodel=" + devicemodel +
                ", clientip=" + clientip +
                ", keyword=" + keyword +
                ")";
    }
}
