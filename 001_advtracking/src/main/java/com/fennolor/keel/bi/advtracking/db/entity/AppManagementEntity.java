package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * app管理信息
 * The AppInfo fields keep AppInfo's names and types, since AppManager copies them by name.
 */
@Data
@TableName("app_management")
public class AppManagementEntity implements Serializable {

    /**
     * Fixed serialVersionUID: changing a field's type breaks reading instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    private String appKey;

    private String appName;

    /**
     * Integer fields, so an empty column reads as null, not 0.
     */
    private Integer projectId;

    private Integer platform;

    private Integer onlineState;

    private String onlineDay;

    private String afAppid;

    private String afDevKey;

    /**
     * 更新时间 yyyy-MM-dd HH:mm:ss
     */
    private String updateTime;
}
