/*
 * Service contract for TrackInfoEntity records: generic IService CRUD plus a lookup that returns
 * the TrackInfo model, not the entity, for a track id.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.TrackInfoEntity;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;

public interface TrackInfoService extends IService<TrackInfoEntity> {

    TrackInfo getTrackInfoById(Long trackId);

}
