/*
 * Resolves access tokens for a media platform by reading the cache first and asking the database
 * services on a miss. Tokens are cached under a key built from the media code and an authorized
 * account id. An advertiser reaches that key only through a second cached entry that maps its
 * advertiser id to an account id. Neither method writes back to the cache.
 */
package com.fennolor.keel.bi.advtracking.db.accessor;

import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.db.service.MediaAdvertiserService;
import com.fennolor.keel.bi.advtracking.db.service.MediaAuthorizedAccountService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MediaAuthorizedAccountAccessor {
    @Autowired
    CacheManager cacheManager;
    @Autowired
    MediaAuthorizedAccountService mediaAuthorizedAccountService;

    @Autowired
    MediaAdvertiserService mediaAdvertiserService;


    /**
     * A cached value with no text (null, empty or whitespace only) counts as a miss, and the
     * service is asked instead. Note that the service takes the account id before the media code.
     */
    public String getAccessTokenByAuthorizedAccountId(String mediaCode, String authorizedAccountId) {
        String accessTokenRedisKey = CacheKey.getRedisKeyByMediaCode(
                CacheKey.RedisKeyPrefix.MEDIA_AUTHORIZED_ACCOUNT_ACCESS_TOKEN, mediaCode, authorizedAccountId);
        String accessToken = cacheManager.getString(accessTokenRedisKey);
        if (StringUtils.hasText(accessToken)) {
            return accessToken;
        }
        return mediaAuthorizedAccountService.getAuthorizedAccountAccessTokenById(authorizedAccountId, mediaCode);
    }

    /**
     * Two cache reads are chained: advertiser id to account id, then account id to token. If
     * either read misses, the advertiser service is asked, not the authorized-account service. So
     * a cached account id with no cached token still ends in the advertiser lookup.
     */
    public String getAccessTokenByAdvertiserId(String mediaCode, String advertiserId) {
        String authorizedAccountRedisKey = CacheKey.getRedisKeyByMediaCode(
                CacheKey.RedisKeyPrefix.MEDIA_ADVERTISER_AUTHORIZED_ACCOUNT, mediaCode, advertiserId);
        String authorizedAccountId = cacheManager.getString(authorizedAccountRedisKey);
        if (StringUtils.hasText(authorizedAccountId)) {
            String accessTokenRedisKey = CacheKey.getRedisKeyByMediaCode(
                    CacheKey.RedisKeyPrefix.MEDIA_AUTHORIZED_ACCOUNT_ACCESS_TOKEN, mediaCode, authorizedAccountId);
            String accessToken = cacheManager.getString(accessTokenRedisKey);
            if (StringUtils.hasText(accessToken)) {
                return accessToken;
            }
        }

        return mediaAdvertiserService.getAdvertiserAccessTokenById(advertiserId, mediaCode);
    }
}
