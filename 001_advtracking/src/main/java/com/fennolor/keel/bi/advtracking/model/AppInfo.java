/*
 * Holds one app's configuration as cached by AppManager under its appKey. AppReloadTask fills its
 * fields by copying an AppManagementEntity row with BeanCopierUtil.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 应用程序信息模型类。
 * 包含与应用程序相关的各种属性，如名称、项目ID、平台、上线状态、appKey等。
 *
 */
@Data
public class AppInfo {
    /**
     * 应用名称。
     */
    private String appName;

    /**
     * 项目ID。
     */
    private Integer projectId;

    /**
     * 平台信息。
     */
    private Integer platform;

    /**
     * 上线状态。
     */
    private Integer onlineState;

    /**
     * 上线日期。
     */
    private String onlineDay;

    /**
     * 应用Key。
     */
    private String appKey;


    private String afAppid;

    private String afDevKey;
}
