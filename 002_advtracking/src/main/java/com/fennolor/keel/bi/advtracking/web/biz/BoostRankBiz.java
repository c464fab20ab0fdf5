/*
 * Checks whether a device, identified by idfa, has an attributed install for a given project, app
 * key and platform, and writes the query and its result to the BI log. The lookup goes through
 * AttributionManager. The log fields are then filled on the incoming DTO, which is serialized
 * reflectively and written through BiLogManager. The caller gets back only the idfa and the
 * install state, while the fuller DTO goes to the log.
 */
package com.fennolor.keel.bi.advtracking.web.biz;

import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.BoostRankInstallState;
import com.fennolor.keel.bi.advtracking.constant.enumeration.LogTypeEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.ReflectUtil;
import com.fennolor.keel.bi.advtracking.web.dto.BoostRankValidateDTO;
import com.fennolor.keel.bi.advtracking.web.dto.BoostRankValidateResultDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * BoostRank干扰校验任务信息
 */
@Service
public class BoostRankBiz {
    @Autowired
    AttributionManager attributionManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * BoostRank干扰校验任务信息, 按idfa匹配归因安装记录并写入BI日志
     */
    public BoostRankValidateResultDTO boostRankTaskValidate(BoostRankValidateDTO boostRankValidateDTO) throws Exception {

        BoostRankValidateResultDTO resultDTO = new BoostRankValidateResultDTO();
        resultDTO.setIdfa(boostRankValidateDTO.getIdfa());

        // idfa is the only device identifier passed, and every other lookup key is null. Any
        // stored attribution for this project, app and platform whose idfa matches therefore
        // counts as an install.
        AttributionEntity attributionEntity = attributionManager.getAttributionInfo(boostRankValidateDTO.getProjectid(), boostRankValidateDTO.getAppkey(), boostRankValidateDTO.getPlatform(),
                null, null, null, null, boostRankValidateDTO.getIdfa(), null,null);
        if (attributionEntity == null) {
            resultDTO.setInstalled(BoostRankInstallState.UNINSTALL.getValue());
        } else {
            resultDTO.setInstalled(BoostRankInstallState.INSTALL.getValue());
            // Install time is copied only when a record is found. Otherwise the caller's value is
            // logged unchanged.
            boostRankValidateDTO.setInstalltime(attributionEntity.getInstallTime());
        }

        int eventTime = DateUtil.getCurrentSecondsTime();

        // logtime is formatted in Constant.DEFAULT_TIMEZONE, while dtimezone is the fixed literal
        // "UTC+0800". The two are set independently of each other.
        boostRankValidateDTO.setLogtime(DateUtil.zoneFormat(eventTime, Constant.DEFAULT_TIMEZONE, DateUtil.DTF_DATETIME));
        boostRankValidateDTO.setEventtime(eventTime);
        boostRankValidateDTO.setDtimezone("UTC+0800");
        boostRankValidateDTO.setLogid(biLogManager.getLogId());
        boostRankValidateDTO.setLogtype(LogTypeEnum.BOOST_RANK_CHECK.getCode());

        // Copying installed from the result makes the BI log record the same state that is
        // returned.
        boostRankValidateDTO.setInstalled(resultDTO.getInstalled());

        // The DTO's fields are serialized by reflection, so every field set above must be assigned
        // before this call to appear in the log line.
        String content = ReflectUtil.classFieldsToBiLog(boostRankValidateDTO, BoostRankValidateDTO.class);
        biLogManager.writeBiLog(content);

        return resultDTO;
    }


}
