/*
 * Spring bean implementing MediaAttributionInfoService. MyBatis-Plus ServiceImpl supplies every
 * CRUD method through the MediaAttributionInfoDao it holds, so the class declares no methods of
 * its own.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.MediaAttributionInfoDao;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;
import com.fennolor.keel.bi.advtracking.db.service.MediaAttributionInfoService;

import org.springframework.stereotype.Service;

@Service
public class MediaAttributionInfoServiceImpl extends ServiceImpl<MediaAttributionInfoDao, MediaAttributionInfoEntity> implements MediaAttributionInfoService {

}
