package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.FakePayMappingEntity;

/**
 * 虚假充值的金额
 *
 */
public interface FakePayMappingDao extends BaseMapper<FakePayMappingEntity> {
}
