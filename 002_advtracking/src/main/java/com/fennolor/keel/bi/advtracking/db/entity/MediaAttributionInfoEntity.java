/*
 * One row of windows for each app key and media platform code pair; a missing window reads as null
 * rather than 0, because the fields are Integer.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 应用在各媒体的点击归因窗口与转化回传窗口
 */
@Data
@TableName("media_attribution_info")
public class MediaAttributionInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appKey;

    private String mediaPlatformCode;

    private Integer clickWindow;

    private Integer conversionWindow;

    private Date updateTime;
}
