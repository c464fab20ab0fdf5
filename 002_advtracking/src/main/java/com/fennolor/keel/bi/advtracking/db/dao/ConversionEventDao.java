package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.ConversionEventEntity;

/**
 * conversion 转化事件表信息表
 *
 */
public interface ConversionEventDao extends BaseMapper<ConversionEventEntity> {

}
