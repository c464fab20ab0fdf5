/*
 * Mutable holder for thirteen click values, mostly strings, with eventTime, sendTime and platform
 * held as Integer. Getters and setters are written out, so Lombok's @Data adds only equals,
 * hashCode and toString over all fields. Because a no-argument constructor is declared, Lombok
 * adds no constructor. Two fields start as empty strings and the rest start as null.
 */
package com.fennolor.keel.bi.advtracking.web.param;

import lombok.Data;

@Data
public class PcClickParam {

    /**
     * Held as a String while eventTime and sendTime are Integers, and nothing in this class
     * converts between them.
     */
    private String logTime;

    /**
     * Boxed, so it stays null until set, and unboxing an unset value into an int throws
     * NullPointerException; the same holds for sendTime and platform.
     */
    private Integer eventTime;

    private Integer sendTime;

    private String deviceTimezone;

    private String projectId;

    /**
     * Integer here, whereas the other two holders keep platform as a String.
     */
    private Integer platform;

    private String browserId;

    private String ua;

    private String media;

    private String clickId;

    /**
     * Starts as "" rather than null, so getPromotionUrl on a fresh object returns an empty string
     * unless a setter replaces it.
     */
    private String promotionUrl = "";

    /**
     * Has the same empty-string default as promotionUrl.
     */
    private String extra = "";

    private String zltrack;

    public String getLogTime() {
        return logTime;
    }

    public Integer getEventTime() {
        return eventTime;
    }

    public Integer getSendTime() {
        return sendTime;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public String getProjectId() {
        return projectId;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getBrowserId() {
        return browserId;
    }

    public String getUa() {
        return ua;
    }

    public String getMedia() {
        return media;
    }

    public String getClickId() {
        return clickId;
    }

    public String getPromotionUrl() {
        return promotionUrl;
    }

    public String getExtra() {
        return extra;
    }

    public String getZltrack() {
        return zltrack;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public void setEventTime(Integer eventTime) {
        this.eventTime = eventTime;
    }

    public void setSendTime(Integer sendTime) {
        this.sendTime = sendTime;
    }

    public void setDeviceTimezone(String deviceTimezone) {
        this.deviceTimezone = deviceTimezone;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setBrowserId(String browserId) {
        this.browserId = browserId;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    /**
     * Accepts null without a check, which replaces the empty-string default.
     */
    public void setPromotionUrl(String promotionUrl) {
        this.promotionUrl = promotionUrl;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setZltrack(String zltrack) {
        this.zltrack = zltrack;
    }

    /**
     * Runs the field initializers, so promotionUrl and extra are "" and all other fields are null.
     */
    public PcClickParam() {}
}
