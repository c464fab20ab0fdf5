/*
 * MyBatis-Plus row keyed by a numeric id; all its event names sit in one text column, and
 * splitting them is left to callers.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 转化回传事件配置
 */
@Data
@TableName("conversion_event")
public class ConversionEventEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 事件名, 逗号分隔
     */
    private String eventName;

    private Date updateTime;
}
