/*
 * Spring bean implementing FakePayMappingService. MyBatis-Plus ServiceImpl supplies every CRUD
 * method by calling the FakePayMappingDao it holds, so the class adds no code of its own.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.FakePayMappingDao;
import com.fennolor.keel.bi.advtracking.db.entity.FakePayMappingEntity;
import com.fennolor.keel.bi.advtracking.db.service.FakePayMappingService;

import org.springframework.stereotype.Service;

@Service
public class FakePayMappingServiceImpl extends ServiceImpl<FakePayMappingDao, FakePayMappingEntity> implements FakePayMappingService {

}
