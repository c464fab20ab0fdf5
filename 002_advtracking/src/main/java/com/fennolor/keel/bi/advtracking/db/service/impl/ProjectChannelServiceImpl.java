/*
 * Spring bean implementing ProjectChannelService. MyBatis-Plus ServiceImpl supplies every CRUD
 * method by calling the ProjectChannelDao it holds, so the class adds no code of its own.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.ProjectChannelDao;
import com.fennolor.keel.bi.advtracking.db.entity.ProjectChannelEntity;
import com.fennolor.keel.bi.advtracking.db.service.ProjectChannelService;

import org.springframework.stereotype.Service;

@Service
public class ProjectChannelServiceImpl extends ServiceImpl<ProjectChannelDao, ProjectChannelEntity> implements ProjectChannelService {

}
