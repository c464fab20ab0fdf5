/*
 * Read-through cache for a track record. On a hit the cached JSON is parsed. On a miss the record
 * is loaded from the service, stored as JSON with an expiry taken from the cache manager's
 * random-expiry helper, and returned.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.db.service.TrackInfoService;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TrackInfoAccessor {
    @Autowired
    CacheManager cacheManager;
    @Autowired
    TrackInfoService trackInfoService;

    public TrackInfo getTrackInfoById(Long trackId) throws Exception {
        String trackInfoRedisKey = CacheKey.getRedisKey(CacheKey.RedisKeyPrefix.TRACK_INFO, trackId);
        String trackInfoValue = cacheManager.getString(trackInfoRedisKey);
        if (StringUtils.hasText(trackInfoValue)) {
            return JsonUtil.jsonToObject(trackInfoValue, TrackInfo.class);
        }
        TrackInfo trackInfo = trackInfoService.getTrackInfoById(trackId);
        // Tracks that are not found are not cached, so repeated lookups of an unknown id reach the
        // service every time, and the caller gets null.
        if (trackInfo == null) {
            return null;
        }
        cacheManager.setString(trackInfoRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(trackInfo));
        return trackInfo;
    }
}
