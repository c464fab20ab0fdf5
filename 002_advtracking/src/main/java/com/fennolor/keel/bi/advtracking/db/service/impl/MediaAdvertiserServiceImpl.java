/*
 * Spring bean implementing MediaAdvertiserService. Generic CRUD comes from MyBatis-Plus
 * ServiceImpl, and the one custom method hands its query to the MediaAdvertiserDao that
 * ServiceImpl exposes as baseMapper.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.MediaAdvertiserDao;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAdvertiserEntity;
import com.fennolor.keel.bi.advtracking.db.service.MediaAdvertiserService;

import org.springframework.stereotype.Service;

@Service
public class MediaAdvertiserServiceImpl extends ServiceImpl<MediaAdvertiserDao, MediaAdvertiserEntity> implements MediaAdvertiserService {

    @Override
    public String getAdvertiserAccessTokenById(String advertiserId, String mediaCode) {
        // Both arguments go unchanged to the DAO query, and whatever it returns comes straight
        // back, with no checks or caching added here.
        return baseMapper.getAdvertiserAccessTokenById(advertiserId, mediaCode);
    }

}
