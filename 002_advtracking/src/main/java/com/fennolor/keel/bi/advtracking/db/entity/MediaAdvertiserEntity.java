package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 媒体广告主表信息
 */
@TableName("media_advertiser")
public class MediaAdvertiserEntity {
}
