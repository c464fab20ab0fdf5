/*
 * Service contract for MediaAuthorizedAccountEntity records: generic IService CRUD plus an
 * access-token lookup for one authorized account within one media code.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAuthorizedAccountEntity;

public interface MediaAuthorizedAccountService extends IService<MediaAuthorizedAccountEntity> {

    /**
     * The lookup is keyed on both the account id and the media code.
     */
    String getAuthorizedAccountAccessTokenById(String authorizedAccountId, String mediaCode);

}
