/*
 * Spring bean implementing TrackOnelinkService. Generic CRUD comes from MyBatis-Plus ServiceImpl,
 * and the track lookup is handed to the TrackOnelinkDao that ServiceImpl exposes as baseMapper.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.TrackOnelinkDao;
import com.fennolor.keel.bi.advtracking.db.entity.TrackOnelinkEntity;
import com.fennolor.keel.bi.advtracking.db.service.TrackOnelinkService;
import com.fennolor.keel.bi.advtracking.model.TrackOnelink;

import org.springframework.stereotype.Service;

@Service
public class TrackOnelinkServiceImpl extends ServiceImpl<TrackOnelinkDao, TrackOnelinkEntity> implements TrackOnelinkService {

    @Override
    public TrackOnelink getTrackOnelinkById(Long trackId) {
        // The DAO builds the TrackOnelink model itself, so this method only forwards the id and
        // returns the DAO's result unchanged.
        return baseMapper.getTrackOnelinkById(trackId);
    }

}
