/*
 * A REST endpoint at /rankTask/validate that checks a boost-rank task for one device. It requires
 * projectid and idfa, then copies the parameters into a BoostRankValidateDTO. That DTO goes to
 * BoostRankBiz, whose result is wrapped as the success data. Any exception from the biz call is
 * logged and turned into SYSTEM_INTERNAL_ERROR rather than propagated.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.web.biz.BoostRankBiz;
import com.fennolor.keel.bi.advtracking.web.dto.BoostRankValidateDTO;
import com.fennolor.keel.bi.advtracking.web.dto.BoostRankValidateResultDTO;
import com.fennolor.keel.bi.advtracking.web.param.BoostRankValidateParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/rankTask")
@RestController
public class BoostRankController {

    private static final Logger log = LoggerFactory.getLogger(BoostRankController.class);

    @Autowired
    BoostRankBiz boostRankBiz;

    /**
     * 刷榜任务校验
     */
    @GetMapping("/validate")
    public HttpResponse<?> boostRankTaskValidate(BoostRankValidateParam boostRankValidateParam) {
        // projectid is checked before idfa, so a request missing both is reported as a missing
        // project ID.
        if (!StringUtils.hasText(boostRankValidateParam.getProjectid())) {
            log.error("[boostRankTaskValidate] projectid is null,params={}", boostRankValidateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }
        if (!StringUtils.hasText(boostRankValidateParam.getIdfa())) {
            log.error("[boostRankTaskValidate] idfa is null,params={}", boostRankValidateParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_IDFA_ERROR);
        }
        BoostRankValidateDTO boostRankValidateDTO = new BoostRankValidateDTO();
        BeanCopierUtil.copyProperties(boostRankValidateParam, boostRankValidateDTO);
        // Only the biz call and the wrapping of its result are guarded. Parameter checks and the
        // copy above run outside the try.
        try {
            BoostRankValidateResultDTO boostRankValidateResultDTO = boostRankBiz.boostRankTaskValidate(boostRankValidateDTO);
            return HttpResponse.success().setData(boostRankValidateResultDTO);
        } catch (Exception e) {
            log.error("[boostRankTaskValidate] other exception,params={}", boostRankValidateParam, e);
        }
        // This line is reached only when the try block threw, because the success case returns
        // from inside it.
        return HttpResponse.error(StatusCodeEnum.SYSTEM_INTERNAL_ERROR);
    }
}
