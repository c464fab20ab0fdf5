/*
 * Spring bean implementing AppManagerService. MyBatis-Plus ServiceImpl supplies every CRUD method
 * by calling the AppManagerDao it holds, so the class adds no code.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.AppManagerDao;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagerEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagerService;

import org.springframework.stereotype.Service;

@Service
public class AppManagerServiceImpl extends ServiceImpl<AppManagerDao, AppManagerEntity> implements AppManagerService {

}
