package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagementEntity;

/**
 * app管理信息
 */
public interface AppManagementDao extends BaseMapper<AppManagementEntity> {

}
