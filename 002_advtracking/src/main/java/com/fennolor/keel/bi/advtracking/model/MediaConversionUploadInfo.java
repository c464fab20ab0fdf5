/*
 * Groups the parameters for reporting a conversion to an ad platform in one mutable Lombok bean.
 * With @Accessors(chain = true) every setter returns this, so callers can fill it in one chained
 * expression; nothing here validates values, so unset fields stay null.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 广告平台上报参数
 *
 */
@Data
@Accessors(chain = true)
public class MediaConversionUploadInfo {
    /**
     * 系统 trackid
     */
    private String trackId;
    /**
     * 密钥
     */
    private String secretKey;
    /**
     * 广告来源
     */
    private Integer source;
    /**
     * 媒体 app key
     */
    private String mediaAppkey;
    /**
     * 安装时间戳（秒级）
     */
    private Integer installTime;

    /**
     * 广告平台点击id
     */
    private String callback;
    private String callbackParam;
    /**
     * 点击 ID
     */
    private String clickId;
    /**
     * caid
     */
    private String caid;
    /**
     * 归因设备信息 (oaid、imei)
     */
    private String attributionDeviceInfo;
    /**
     * 版本号
     */
    private String clientVersion;
    /**
     * 应用宝/H5拉起查询归因结果：投放链接
     */
    private String jumpLink;
    /**
     * 应用宝/H5拉起查询归因结果：安卓投放的落地页链接
     */
    private String pcJumpLink;
    /**
     * 账号id
     */
    private String accountId;

    /**
     * 创意id
     */
    private String creativeId;
    /**
     * 归因类型
     */
    private String attributionType;

    /**
     * Separate device identifiers, kept alongside attributionDeviceInfo, which can itself carry an
     * oaid or imei.
     */
    private String idfa;
    private String idfv;
    private String imei;
    private String oaid;
    private String androidid;


}
