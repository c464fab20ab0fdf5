package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;

/**
 * 媒体渠道中对接归因信息表
 *
 */
public interface MediaAttributionInfoDao extends BaseMapper<MediaAttributionInfoEntity> {
}
