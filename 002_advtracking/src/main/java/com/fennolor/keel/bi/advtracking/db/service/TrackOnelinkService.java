/*
 * Service contract for TrackOnelinkEntity records: generic IService CRUD plus a lookup that
 * returns the TrackOnelink model, not the entity, for a track id.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.TrackOnelinkEntity;
import com.fennolor.keel.bi.advtracking.model.TrackOnelink;

public interface TrackOnelinkService extends IService<TrackOnelinkEntity> {

    TrackOnelink getTrackOnelinkById(Long trackId);

}
