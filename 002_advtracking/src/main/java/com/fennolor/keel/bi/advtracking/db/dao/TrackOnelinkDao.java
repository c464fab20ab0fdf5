/*
 * MyBatis-Plus mapper for track_onelink rows, with one query that joins a onelink to its media
 * platform's code and name.
 */
package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.TrackOnelinkEntity;
import com.fennolor.keel.bi.advtracking.model.TrackOnelink;

import org.apache.ibatis.annotations.Select;

/**
 * onelink 链接表信息
 *
 */
public interface TrackOnelinkDao extends BaseMapper<TrackOnelinkEntity> {

    /**
     * The join to media_platform_info is an inner join, so a onelink whose media_platform_id has
     * no platform row returns null, not a partial object. The iOS and Android track ids come back
     * as raw ids, not resolved links.
     */
    @Select("select a.track_id, a.track_name, a.media_platform_id, a.ios_app_key, a.android_app_key, a.ios_track_id, a.android_track_id, b.media_platform_code, b.media_platform_name from (select track_id, track_name, media_platform_id, ios_app_key, android_app_key, ios_track_id, android_track_id from track_onelink where track_id = #{trackId})a inner join (select media_platform_id, media_platform_code, media_platform_name from media_platform_info)b on a.media_platform_id = b.media_platform_id")
    TrackOnelink getTrackOnelinkById(Long trackId);
}
