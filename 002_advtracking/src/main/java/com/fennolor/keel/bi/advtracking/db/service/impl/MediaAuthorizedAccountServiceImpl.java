/*
 * Spring bean implementing MediaAuthorizedAccountService. Generic CRUD comes from MyBatis-Plus
 * ServiceImpl, and the custom token lookup is handed to the MediaAuthorizedAccountDao that
 * ServiceImpl exposes as baseMapper.
 */
package com.fennolor.keel.bi.advtracking.db.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fennolor.keel.bi.advtracking.db.dao.MediaAuthorizedAccountDao;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAuthorizedAccountEntity;
import com.fennolor.keel.bi.advtracking.db.service.MediaAuthorizedAccountService;

import org.springframework.stereotype.Service;

@Service
public class MediaAuthorizedAccountServiceImpl extends ServiceImpl<MediaAuthorizedAccountDao, MediaAuthorizedAccountEntity> implements MediaAuthorizedAccountService {

    @Override
    public String getAuthorizedAccountAccessTokenById(String authorizedAccountId, String mediaCode) {
        // The account id and media code go unchanged to the DAO query, and its result is returned
        // as is, with no validation, fallback or caching in this layer.
        return baseMapper.getAuthorizedAccountAccessTokenById(authorizedAccountId, mediaCode);
    }

}
