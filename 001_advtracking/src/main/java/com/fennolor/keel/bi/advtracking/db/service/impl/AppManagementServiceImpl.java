package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.AppManagementDao;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagementEntity;
import com.fennolor.keel.bi.advtracking.db.service.AppManagementService;

import org.springframework.stereotype.Service;

/**
 * app管理信息 服务实现类
 */
@Service
public class AppManagementServiceImpl extends ServiceImpl<AppManagementDao, AppManagementEntity> implements AppManagementService {

}
