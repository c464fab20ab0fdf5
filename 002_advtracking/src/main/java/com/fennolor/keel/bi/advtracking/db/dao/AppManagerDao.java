package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagerEntity;

/**
 * app 管理表dao 操作类
 *
 */
public interface AppManagerDao extends BaseMapper<AppManagerEntity> {
}
