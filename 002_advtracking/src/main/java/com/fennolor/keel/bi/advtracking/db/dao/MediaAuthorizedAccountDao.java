/*
 * MyBatis-Plus mapper for media_authorized_account, with one extra query that reads an account's
 * access token directly.
 */
package com.fennolor.keel.bi.advtracking.db.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAuthorizedAccountEntity;

import org.apache.ibatis.annotations.Select;

/**
 * 媒体渠道对接的授权帐号身份表
 *
 */
public interface MediaAuthorizedAccountDao extends BaseMapper<MediaAuthorizedAccountEntity> {

    /**
     * Both the account id and the media code must match the same row. When none does, the method
     * returns null.
     */
    @Select("select access_token from media_authorized_account where authorized_account_id = #{authorizedAccountId} and media_code = #{mediaCode}")
    String getAuthorizedAccountAccessTokenById(String authorizedAccountId, String mediaCode);
}
