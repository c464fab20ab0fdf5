/*
 * Service contract for MediaAdvertiserEntity records: generic IService CRUD plus an access-token
 * lookup for one advertiser within one media code.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAdvertiserEntity;

public interface MediaAdvertiserService extends IService<MediaAdvertiserEntity> {

    /**
     * Both the advertiser id and the media code are needed to pick the token.
     */
    String getAdvertiserAccessTokenById(String advertiserId, String mediaCode);

}
