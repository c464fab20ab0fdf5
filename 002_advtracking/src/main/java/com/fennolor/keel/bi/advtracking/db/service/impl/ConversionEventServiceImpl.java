/*
 * Spring bean implementing ConversionEventService. MyBatis-Plus ServiceImpl supplies every CRUD
 * method by calling the ConversionEventDao it holds, so the class adds no code of its own.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.ConversionEventDao;
import com.fennolor.keel.bi.advtracking.db.entity.ConversionEventEntity;
import com.fennolor.keel.bi.advtracking.db.service.ConversionEventService;

import org.springframework.stereotype.Service;

@Service
public class ConversionEventServiceImpl extends ServiceImpl<ConversionEventDao, ConversionEventEntity> implements ConversionEventService {

}
