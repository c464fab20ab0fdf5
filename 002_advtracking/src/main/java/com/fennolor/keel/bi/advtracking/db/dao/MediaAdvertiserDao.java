/*
 * MyBatis-Plus mapper for media_advertiser rows, with one extra query that finds an advertiser's
 * access token through its authorized account.
 */
package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAdvertiserEntity;

import org.apache.ibatis.annotations.Select;

/**
 * 媒体广告主表信息
 *
 */
public interface MediaAdvertiserDao extends BaseMapper<MediaAdvertiserEntity> {

    /**
     * The media code narrows only the advertiser subquery. The token row is matched on authorized
     * account id alone. When nothing matches, the method returns null.
     */
    @Select("select access_token from media_authorized_account where authorized_account_id in (select authorized_account_id from media_advertiser where advertiser_id = #{advertiserId} and media_code = #{mediaCode})")
    String getAdvertiserAccessTokenById(String advertiserId, String mediaCode);
}
