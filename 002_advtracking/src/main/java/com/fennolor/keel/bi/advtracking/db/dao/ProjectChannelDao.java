package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.ProjectChannelEntity;

/**
 * 项目渠道信息表信息
 *
 */
public interface ProjectChannelDao extends BaseMapper<ProjectChannelEntity> {

}
