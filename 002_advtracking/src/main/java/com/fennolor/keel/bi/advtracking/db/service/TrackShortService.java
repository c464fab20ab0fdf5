/*
 * Service contract for TrackShortEntity records: generic IService CRUD plus two lookups keyed by a
 * short code.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.TrackShortEntity;
import com.fennolor.keel.bi.advtracking.model.TrackShortInfo;
import com.fennolor.keel.bi.advtracking.model.TrackShortOnelink;

public interface TrackShortService extends IService<TrackShortEntity> {

    /**
     * Resolves a short code to a TrackShortInfo model.
     */
    TrackShortInfo getTrackInfoByShortCode(String shortCode);

    /**
     * Resolves the same kind of short code to a TrackShortOnelink model instead.
     */
    TrackShortOnelink getTrackOnelinkByShortCode(String shortCode);

}
