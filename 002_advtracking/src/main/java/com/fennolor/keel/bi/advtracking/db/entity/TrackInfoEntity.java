package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 点击链接表信息
 */
@TableName("track_info")
public class TrackInfoEntity {
}
