/*
 * Resolves a short code to either its track info or its onelink record, using the same
 * read-through pattern for both. On a hit the cached JSON is parsed; otherwise the service result
 * is cached with a randomized expiry and returned. The two lookups use different key prefixes, so
 * one short code can have two independent cache entries that expire separately.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.db.service.TrackShortService;
import com.fennolor.keel.bi.advtracking.model.TrackShortInfo;
import com.fennolor.keel.bi.advtracking.model.TrackShortOnelink;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TrackShortAccessor {
    @Autowired
    CacheManager cacheManager;
    @Autowired
    TrackShortService trackShortService;

    /**
     * Despite its name, this returns the whole TrackShortInfo, not only a track id. A cached value
     * that is blank or whitespace only counts as a miss.
     */
    public TrackShortInfo getTrackIdByShortCode(String trackShortCode) throws Exception {
        String trackShortCodeRedisKey = CacheKey.getRedisKey(CacheKey.RedisKeyPrefix.TRACK_SHORT_CODE_INFO, trackShortCode);
        String trackShortCodeValue = cacheManager.getString(trackShortCodeRedisKey);
        if (StringUtils.hasText(trackShortCodeValue)) {
            return JsonUtil.jsonToObject(trackShortCodeValue, TrackShortInfo.class);
        }
        TrackShortInfo trackShortInfo = trackShortService.getTrackInfoByShortCode(trackShortCode);
        // Unknown codes return null and are not cached, so each repeat reaches the service.
        if (trackShortInfo == null) {
            return null;
        }
        cacheManager.setString(trackShortCodeRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(trackShortInfo));
        return trackShortInfo;
    }

    /**
     * Same flow as getTrackIdByShortCode, but under the onelink key prefix and with the onelink
     * service query.
     */
    public TrackShortOnelink getTrackOnelinkByShortCode(String trackShortCode) throws Exception {
        String trackShortCodeRedisKey = CacheKey.getRedisKey(CacheKey.RedisKeyPrefix.TRACK_SHORT_CODE_ONELINK, trackShortCode);
        String trackShortCodeValue = cacheManager.getString(trackShortCodeRedisKey);
        if (StringUtils.hasText(trackShortCodeValue)) {
            return JsonUtil.jsonToObject(trackShortCodeValue, TrackShortOnelink.class);
        }
        TrackShortOnelink trackShortInfo = trackShortService.getTrackOnelinkByShortCode(trackShortCode);
        if (trackShortInfo == null) {
            return null;
        }
        cacheManager.setString(trackShortCodeRedisKey, cacheManager.getRandomExpireTime(604800000L, TimeUnit.DAYS), JsonUtil.objectToJson(trackShortInfo));
        return trackShortInfo;
    }
}
