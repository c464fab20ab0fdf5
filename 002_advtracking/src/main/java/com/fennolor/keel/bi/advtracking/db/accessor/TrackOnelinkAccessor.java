/*
 * Read-through cache for a track's onelink record, scoped by project. The cache key combines the
 * project id and the track id. On a hit the cached JSON is parsed; otherwise the service result is
 * cached as JSON with a randomized expiry and then returned.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.db.service.TrackOnelinkService;
import com.fennolor.keel.bi.advtracking.model.TrackOnelink;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TrackOnelinkAccessor {
    @Autowired
    CacheManager cacheManager;

    @Autowired
    TrackOnelinkService trackOnelinkService;

    public TrackOnelink getTrackOnelinkById(Integer pid, Long trackId) throws Exception {
        // pid.toString() throws a NullPointerException when pid is null. The project id only
        // shapes the cache key; the service call below uses trackId alone.
        String trackOnelinkRedisKey = CacheKey.getRedisKeyByProjectId(CacheKey.RedisKeyPrefix.TRACK_ONELINK, pid.toString(), trackId);
        String trackOnelinkValue = cacheManager.getString(trackOnelinkRedisKey);
        if (StringUtils.hasText(trackOnelinkValue)) {
            return JsonUtil.jsonToObject(trackOnelinkValue, TrackOnelink.class);
        }
        TrackOnelink trackOnelink = trackOnelinkService.getTrackOnelinkById(trackId);
        // A null result is not cached, so a missing id hits the service on every call and the
        // caller gets null.
        if (trackOnelink == null) {
            return null;
        }
        cacheManager.setString(trackOnelinkRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(trackOnelink));
        return trackOnelink;
    }
}
