/*
 * Service contract for MediaAttributionInfoEntity records, limited to MyBatis-Plus IService's
 * generic CRUD methods.
 */
package com.fennolor.keel.bi.advtracking.db.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fennolor.keel.bi.advtracking.db.entity.MediaAttributionInfoEntity;

public interface MediaAttributionInfoService extends IService<MediaAttributionInfoEntity> {

}
