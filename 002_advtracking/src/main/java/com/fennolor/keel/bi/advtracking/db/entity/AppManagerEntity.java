/*
 * MyBatis-Plus row of app_manager with Lombok accessors. Wrapper types such as Integer and Boolean
 * let a null column stay null instead of defaulting to zero or false.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 应用管理信息, 归因与回传按 app_key 读取的配置
 */
@Data
@TableName("app_manager")
public class AppManagerEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appKey;

    private Integer projectId;

    private Integer platform;

    /**
     * 上线时间 yyyy-MM-dd HH:mm:ss
     */
    private String onlineDay;

    private Integer installWindow;

    private Integer retargetingWindow;

    private Integer retargetingAttributionWindow;

    private Boolean payCallbackRatioState;

    private Integer payCallbackRatioMinValue;

    private Double payCallbackRatio;

    /**
     * Unlike onlineDay, which is kept as formatted text, this timestamp is a Date that the driver
     * maps directly.
     */
    private Date updateTime;
}
