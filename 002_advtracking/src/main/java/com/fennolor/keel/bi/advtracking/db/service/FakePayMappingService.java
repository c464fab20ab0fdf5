/*
 * Service contract for FakePayMappingEntity records; all its operations are MyBatis-Plus
 * IService's generic CRUD methods.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.FakePayMappingEntity;

public interface FakePayMappingService extends IService<FakePayMappingEntity> {

}
