package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.AppManagementEntity;

/**
 * app管理信息 服务类
 */
public interface AppManagementService extends IService<AppManagementEntity> {

}
