/*
 * Spring bean implementing TrackInfoService. Generic CRUD comes from MyBatis-Plus ServiceImpl, and
 * the track lookup is handed to the TrackInfoDao that ServiceImpl exposes as baseMapper.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.TrackInfoDao;
import com.fennolor.keel.bi.advtracking.db.entity.TrackInfoEntity;
import com.fennolor.keel.bi.advtracking.db.service.TrackInfoService;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;

import org.springframework.stereotype.Service;

@Service
public class TrackInfoServiceImpl extends ServiceImpl<TrackInfoDao, TrackInfoEntity> implements TrackInfoService {

    @Override
    public TrackInfo getTrackInfoById(Long trackId) {
        // The DAO builds the TrackInfo model itself, so this method only forwards the id and
        // returns the DAO's result unchanged.
        return baseMapper.getTrackInfoById(trackId);
    }

}
