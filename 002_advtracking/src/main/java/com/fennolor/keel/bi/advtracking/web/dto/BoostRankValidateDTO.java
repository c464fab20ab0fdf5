package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;

@Data
public class BoostRankValidateDTO {

    /**
     * 从前端获取
     */
    private String appkey;

    /**
     * "logtime": "2018-09-12 14:38:15", // 事件发生时间(统一转成北京时间）
     */
    public String logtime;

    /**
     * "eventtime":1536734295,   // 事件发生的时间戳，一般是10位
     */
    public Integer eventtime;

    /**
     * "dtimezone": "0800", // 事件发生时的时区
     */
    public String dtimezone;

    /**
     * 日志id
     */
    public Long logid;

    /**
     * 日志类型
     */
    public String logtype;

    /**
     * 应用id(MTG上的应用id)
     */
    public String projectid;

    /**
     * 平台（ andoid/ios）
     */
    public String platform;


    /**
     * "channel":“test1" 通道 来源渠道，
     * 这个字段是由MTG判断冲的，可能有的渠道会很粗，粗到只有 saturn或者apppool这种，尽可能收集全
     */
    public String channel;

    /**
     * "subchan":“test2" 子通道, 这个字段也是由信息流判断出来的来源渠道的子渠道，比如：厂商包的channel、广点通的重点渠道等等
     */
    public String subchan;

    /**
     * 7D5B15F1-52M8-5565-K994-NOT40M13N932 唯一设备标识
     */
    public String idfa;

    /**
     * 操作系统版本号，ios设备必填
     */
    public String devicesystem;
    /**
     * "devicemodel":“test” 设备型号
     */
    public String devicemodel;

    /**
     * "clientip":“203.0.113.166” 呼叫链路上最后一跳的IP地址
     */
    public String clientip;

    /**
     * 搜索的关键字
     */
    public String keyword;

    /**
     * Boxed Integer, so null means the value was not supplied, distinct from 0.
     */
    public Integer installed;

    /**
     * Kept as a String with no parsing here; format is whatever the caller sends.
     */
    public String installtime;


}
