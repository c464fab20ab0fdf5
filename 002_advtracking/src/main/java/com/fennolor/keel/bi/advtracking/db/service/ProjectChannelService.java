/*
 * Service contract for ProjectChannelEntity records; all its operations are MyBatis-Plus
 * IService's generic CRUD methods.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.ProjectChannelEntity;

public interface ProjectChannelService extends IService<ProjectChannelEntity> {

}
