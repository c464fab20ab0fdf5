/*
 * Spring bean implementing TrackShortService. Generic CRUD comes from MyBatis-Plus ServiceImpl.
 * Both short-code lookups go to the TrackShortDao that ServiceImpl exposes as baseMapper, and each
 * returns a model type rather than a TrackShortEntity.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.TrackShortDao;
import com.fennolor.keel.bi.advtracking.db.entity.TrackShortEntity;
import com.fennolor.keel.bi.advtracking.db.service.TrackShortService;
import com.fennolor.keel.bi.advtracking.model.TrackShortInfo;
import com.fennolor.keel.bi.advtracking.model.TrackShortOnelink;

import org.springframework.stereotype.Service;

@Service
public class TrackShortServiceImpl extends ServiceImpl<TrackShortDao, TrackShortEntity> implements TrackShortService {

    @Override
    public TrackShortInfo getTrackInfoByShortCode(String shortCode) {
        // Forwards the short code to the DAO query that builds a TrackShortInfo and returns that
        // result unchanged.
        return baseMapper.getTrackInfoByShortCode(shortCode);
    }

    @Override
    public TrackShortOnelink getTrackOnelinkByShortCode(String shortCode) {
        // Same pass-through as the method above, but through the DAO query that builds a
        // TrackShortOnelink; nothing is shared or cached between the two lookups.
        return baseMapper.getTrackOnelinkByShortCode(shortCode);
    }

}
