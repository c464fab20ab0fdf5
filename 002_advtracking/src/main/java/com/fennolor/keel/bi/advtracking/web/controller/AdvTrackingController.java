/*
 * A Spring REST controller under /tracking that checks inbound click and impression requests,
 * enriches them, and passes them to AdvTrackingBiz. pcClick has two paths. When zltrack is "true",
 * the query parameters of the promotion URL are turned into a PcClickDTO. That DTO either ends the
 * request with an MD5 of its zlcid or goes on to pcClickByTrack. Otherwise the request parameters
 * are copied into a new DTO, the caller IP is added, and it goes to pcClick. clickImpression fills
 * in a missing IP and UA from the request, strips '|' and newlines from three name fields, then
 * hands off to the biz layer with the raw response.
 */
package com.fennolor.keel.bi.advtracking.web.controller;

import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import com.fennolor.keel.bi.advtracking.web.biz.AdvTrackingBiz;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;
import com.fennolor.keel.bi.advtracking.web.param.ClickImpressionParam;
import com.fennolor.keel.bi.advtracking.web.param.PcClickParam;
import com.fennolor.keel.bi.advtracking.web.transformer.PcClickTransformer;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/tracking")
@RestController
public class AdvTrackingController {
    private static final Logger log = LoggerFactory.getLogger(AdvTrackingController.class);

    @Autowired
    AdvTrackingBiz advTrackingBiz;

    @RequestMapping(value = "/pc/click", method = {RequestMethod.POST, RequestMethod.GET})
    public HttpResponse<?> pcClick(HttpServletRequest request, HttpServletResponse response, PcClickParam pcClickParam) throws Exception {
        log.info("[pcClick] click request param={}", pcClickParam);
        // StringUtils.hasText treats null, "" and whitespace-only values alike, so "  " counts as
        // a missing projectId.
        if (!StringUtils.hasText(pcClickParam.getProjectId())) {
            log.error("[pcClick] pc click must contain projectId,params={}", pcClickParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }
        // A request without a clickId still gets a success reply, with "" as data, and reaches no
        // biz method.
        if (!StringUtils.hasText(pcClickParam.getClickId())) {
            // 无clickid时直接返回空结果,不做记录
            return HttpResponse.success().setData("");
        }
        MediaEnum mediaEnum = MediaEnum.getEnumByCode(pcClickParam.getMedia());
        // getEnumByCode gives null for an unrecognised media code, and that is rejected here
        // before either tracking path runs.
        if (mediaEnum == null) {
            log.error("[pcClick] unknown media,projectId={},media={}", pcClickParam.getProjectId(), pcClickParam.getMedia());
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR);
        }
        // The match is exact and case-sensitive against "true", so "TRUE" or "1" falls through to
        // the plain pcClick path below.
        if (Boolean.TRUE.toString().equals(pcClickParam.getZltrack())) {
            Map<String, Object> trackParamMap = HttpUtil.getRequestParameter(pcClickParam.getPromotionUrl());
            PcClickDTO pcClickDTO;
            // Only the transform is guarded: a malformed promotion URL ends in INVALID, while
            // parsing errors from HttpUtil above still propagate out of the method.
            try {
                pcClickDTO = new PcClickTransformer().apply(trackParamMap);
            } catch (Exception e) {
                log.error("[pcClick] pc click transform exception,pcClickParam={}", pcClickParam, e);
                return HttpResponse.error(StatusCodeEnum.INVALID);
            }
            // When web_only is anything other than "true" (null included), the reply is just the
            // MD5 of zlcid and nothing is handed to the biz layer.
            if (!Boolean.TRUE.toString().equals(pcClickDTO.getWeb_only())) {
                return HttpResponse.success().setData(Util.md5(pcClickDTO.getZlcid()));
            }
            // The copy runs after the transform, so whatever it writes takes precedence over
            // values parsed from the promotion URL.
            BeanCopierUtil.copyProperties(pcClickParam, pcClickDTO);
            //projectId取自请求参数
            pcClickDTO.setPid(Integer.valueOf(pcClickDTO.getProjectId()));
            return advTrackingBiz.pcClickByTrack(pcClickDTO);
        }
        PcClickDTO pcClickDTO = new PcClickDTO();
        BeanCopierUtil.copyProperties(pcClickParam, pcClickDTO);
        // The IP is set after the copy, so the value from HttpUtil.getRemoteIp is the one the DTO
        // carries.
        pcClickDTO.setIp(HttpUtil.getRemoteIp(request));
        return advTrackingBiz.pcClick(pcClickDTO);
    }

    @GetMapping("/clickImpression")
    public HttpResponse<?> clickImpression(HttpServletRequest request, HttpServletResponse response, ClickImpressionParam clickImpressionParam) throws Exception {
        // Both pid and track_id are checked against null only, so a present but empty track_id
        // passes.
        if (clickImpressionParam.getPid() == null) {
            log.error("[clickImpression] pid is null,params={}", clickImpressionParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_PROJECT_ID_NEED_ERROR);
        }
        if (clickImpressionParam.getTrack_id() == null) {
            log.error("[clickImpression] track id is null,params={}", clickImpressionParam);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_TRACK_ID_ERROR);
        }
        //补充可以取到的数据
        if (!StringUtils.hasText(clickImpressionParam.getIp())) {
            clickImpressionParam.setIp(HttpUtil.getRemoteIp(request));
        }
        if (!StringUtils.hasText(clickImpressionParam.getUa())) {
            clickImpressionParam.setUa(request.getHeader("User-Agent"));
        }
        if (StringUtils.hasText(clickImpressionParam.getCampaign_name())) {
            // The first replaceAll uses an escaped regex for a literal pipe, and the second
            // removes line feeds only, so "a|b\nc" becomes "abc" while any "\r" stays.
            clickImpressionParam.setCampaign_name(clickImpressionParam.getCampaign_name().replaceAll("\\|", ""));
            clickImpressionParam.setCampaign_name(clickImpressionParam.getCampaign_name().replaceAll("\n", ""));
        }
        if (StringUtils.hasText(clickImpressionParam.getAdgroup_name())) {
            clickImpressionParam.setAdgroup_name(clickImpressionParam.getAdgroup_name().replaceAll("\\|", ""));
            clickImpressionParam.setAdgroup_name(clickImpressionParam.getAdgroup_name().replaceAll("\n", ""));
        }
        if (StringUtils.hasText(clickImpressionParam.getCreative_name())) {
            clickImpressionParam.setCreative_name(clickImpressionParam.getCreative_name().replaceAll("\\|", ""));
            clickImpressionParam.setCreative_name(clickImpressionParam.getCreative_name().replaceAll("\n", ""));
        }
        // The biz call receives the servlet response and may write to it. This method then returns
        // a plain success body.
        advTrackingBiz.clickImpression(response, clickImpressionParam);
        return HttpResponse.success();
    }
}
