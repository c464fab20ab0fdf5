/*
 * Records ad clicks by choosing a media-specific AdvTrackingProcess, filling the incoming DTO with
 * timestamps and track data, and handing it to that process. pcClick takes the media code straight
 * from the request. pcClickByTrack and clickImpression first load a TrackInfo by track id and use
 * its media platform code instead. clickImpression can also resolve a onelink record to a per-OS
 * track, then calls processPcClick or processClick depending on the app key's platform, and may
 * redirect the HTTP response to the track's jump link. The PC paths return the clid MD5 that the
 * process writes back onto the DTO.
 */
package com.fennolor.keel.bi.advtracking.web.biz;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackOnelinkAccessor;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.media.manager.AttributionManager;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.model.TrackOnelink;
import com.fennolor.keel.bi.advtracking.util.BeanCopierUtil;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.UserAgentUtil;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;
import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;
import com.fennolor.keel.bi.advtracking.web.param.ClickImpressionParam;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AdvTrackingBiz {
    private static final Logger log = LoggerFactory.getLogger(AdvTrackingBiz.class);
    @Autowired
    TrackInfoAccessor trackInfoAccessor;
    @Autowired
    TrackOnelinkAccessor trackOnelinkAccessor;
    @Autowired
    AdvTrackingConfig advTrackingConfig;
    @Autowired
    AttributionManager attributionManager;
    @Autowired
    BiLogManager biLogManager;

    /**
     * Stamps the DTO with the current time in epoch seconds and a log time formatted in the
     * device's timezone, so the process sees both. If the media code maps to no process, this
     * returns an unknown-media error.
     */
    public HttpResponse<?> pcClick(PcClickDTO pcClickDTO) throws Exception {
        int eventTime = DateUtil.getCurrentSecondsTime();
        String logTime = DateUtil.zoneFormat(eventTime, pcClickDTO.getDeviceTimezone(),DateUtil.DTF_DATETIME);
        pcClickDTO.setLogTime(logTime);
        pcClickDTO.setEventTime(eventTime);
        //获取上报的媒体类型
        AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(pcClickDTO.getMedia());
        if (advTrackingProcess == null) {
            log.error("[pcClick] media process not exist,media={},dto={}", pcClickDTO.getMedia(), pcClickDTO);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR);
        }

        // The process reports its result by setting clidMd5 on the DTO, and the check below reads
        // it from there. An empty value after processing returns the same error code as a missing
        // process.
        advTrackingProcess.processPcClick(pcClickDTO);
        if (!StringUtils.hasText(pcClickDTO.getClidMd5())) {
            log.error("[pcClick] media process not exist,dto={}", pcClickDTO);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR);
        }
        return HttpResponse.success().setData(pcClickDTO.getClidMd5());
    }


    /**
     * The media code comes from the stored track and overwrites whatever media the caller sent. An
     * unknown track id or an empty media code returns success with no data, so the caller sees no
     * error. A missing process, or an empty clidMd5 after processing, does return an error.
     */
    public HttpResponse<?> pcClickByTrack(PcClickDTO pcClickDTO) throws Exception {
        int eventTime = DateUtil.getCurrentSecondsTime();
        String logTime = DateUtil.zoneFormat(eventTime, pcClickDTO.getDeviceTimezone(),DateUtil.DTF_DATETIME);
        pcClickDTO.setLogTime(logTime);
        pcClickDTO.setEventTime(eventTime);
        //基于trackId获取创意信息
        TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(pcClickDTO.getTrack_id());
        if (trackInfo == null) {
            log.error("[pcClickByTrack] track id not exist,trackId={},param={}", pcClickDTO.getTrack_id(), pcClickDTO);
            return HttpResponse.success();
        }
        if (!StringUtils.hasText(trackInfo.getMediaPlatformCode())) {
            log.error("[pcClickByTrack] track media platform code is empty,trackId={},media={},param={}", trackInfo.getTrackId(),
                    trackInfo.getMediaPlatformCode(), pcClickDTO);
            return HttpResponse.success();
        }
        pcClickDTO.setNetworkname(trackInfo.getMediaPlatformName());
        pcClickDTO.setTrack_id(trackInfo.getTrackId());
        pcClickDTO.setTrack_name(trackInfo.getTrackName());
        pcClickDTO.setMedia(trackInfo.getMediaPlatformCode());
        pcClickDTO.setAppKey(trackInfo.getAppKey());
        // ts takes the same seconds value as eventTime, widened to long.
        pcClickDTO.setTs(pcClickDTO.getEventTime().longValue());
        AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(trackInfo.getMediaPlatformCode());
        if (advTrackingProcess == null) {
            log.error("[pcClickByTrack] media process not exist,media={},dto={}", pcClickDTO.getMedia(), pcClickDTO);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR);
        }

        advTrackingProcess.processPcClick(pcClickDTO);
        if (!StringUtils.hasText(pcClickDTO.getClidMd5())) {
            log.error("[pcClickByTrack] media process not exist,dto={}", pcClickDTO);
            return HttpResponse.error(StatusCodeEnum.PARAM_UNKNOWN_MEDIA_CALLBACK_ERROR);
        }
        return HttpResponse.success().setData(pcClickDTO.getClidMd5());
    }

    /**
     * Writes no response body. Every failure returns early, most of them after logging an error.
     * The request ends with a redirect only when redirect_flag is set and the click has been
     * processed.
     */
    public void clickImpression(HttpServletResponse response, ClickImpressionParam clickImpressionParam) throws Exception {
        AdvTrackingProcess advTrackingProcess;
        TrackInfo trackInfo;

        // The onelink path is taken only when onelink_type is exactly "true". This match is
        // case-sensitive, while the redirect_flag check further down is not.
        if (StringUtils.hasText(clickImpressionParam.getOnelink_type()) && Boolean.TRUE.toString().equals(clickImpressionParam.getOnelink_type())) {
            //onelink点击
            TrackOnelink trackOnelink = trackOnelinkAccessor.getTrackOnelinkById(clickImpressionParam.getPid(), clickImpressionParam.getTrack_id());
            if (trackOnelink == null) {
                log.error("[clickImpression] track id not exist for onelink,trackId={},param={}", clickImpressionParam.getTrack_id(), clickImpressionParam);
                return;
            }
            if (!StringUtils.hasText(trackOnelink.getMediaPlatformCode())) {
                log.error("[clickImpression] track media platform code is empty for onelink,trackId={},media={},param={}", trackOnelink.getTrackId(),
                        trackOnelink.getMediaPlatformCode(), clickImpressionParam);
                return;
            }
            // The process is chosen from the onelink's media code. The DTO's media and networkname
            // are later taken from the per-OS TrackInfo loaded below.
            advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(trackOnelink.getMediaPlatformCode());
            if (advTrackingProcess == null) {
                log.error("[clickImpression] media process not exist for onelink,media={},param={}", trackOnelink.getMediaPlatformCode(), clickImpressionParam);
                return;
            }
            // The explicit os parameter wins when the process maps it to iOS, Android or
            // HarmonyOS. Only when it maps to none of these is the user agent consulted.
            int platFormId = advTrackingProcess.platformNum(clickImpressionParam.getOs());
            if (PlatformEnum.IOS.getCode().equals(platFormId)) {
                trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getIosTrackId());
                // Overwriting track_id on the param makes the copied DTO and the error logs carry
                // the resolved per-OS track id instead of the onelink id.
                clickImpressionParam.setTrack_id(trackOnelink.getIosTrackId());
            } else if (PlatformEnum.ANDROID.getCode().equals(platFormId)) {
                trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getAndroidTrackId());
                clickImpressionParam.setTrack_id(trackOnelink.getAndroidTrackId());
            } else if (PlatformEnum.HARMONY.getCode().equals(platFormId)) {
                trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getHarmonyTrackId());
                clickImpressionParam.setTrack_id(trackOnelink.getHarmonyTrackId());
            } else {
                Integer platform = UserAgentUtil.getMobileOperatingSystem(clickImpressionParam.getUa());
                // A non-empty idfa counts as iOS even if the user agent is not detected as iOS.
                // This test runs first, so a request with an idfa and an Android user agent gets
                // the iOS track.
                if (PlatformEnum.IOS.getCode().equals(platform) || StringUtils.hasText(clickImpressionParam.getIdfa())) {
                    trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getIosTrackId());
                    clickImpressionParam.setTrack_id(trackOnelink.getIosTrackId());
                } else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
                    trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getAndroidTrackId());
                    clickImpressionParam.setTrack_id(trackOnelink.getAndroidTrackId());
                } else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
                    trackInfo = trackInfoAccessor.getTrackInfoById(trackOnelink.getHarmonyTrackId());
                    clickImpressionParam.setTrack_id(trackOnelink.getHarmonyTrackId());
                } else {
                    // Neither os nor user agent identifies a supported platform. The click is
                    // dropped without logging.
                    return;
                }
            }
            // The onelink can point to a per-OS track id that has no TrackInfo row.
            if (trackInfo == null) {
                log.error("[clickImpression] track id not exist for onelink,trackId={},param={}", clickImpressionParam.getTrack_id(), clickImpressionParam);
                return;
            }
        } else {
            // Plain track click: the track id from the request is used as it stands.
            trackInfo = trackInfoAccessor.getTrackInfoById(clickImpressionParam.getTrack_id());
            if (trackInfo == null) {
                log.error("[clickImpression] track id not exist,trackId={},param={}", clickImpressionParam.getTrack_id(), clickImpressionParam);
                return;
            }
            if (!StringUtils.hasText(trackInfo.getMediaPlatformCode())) {
                log.error("[clickImpression] track media platform code is empty,trackId={},media={},param={}", trackInfo.getTrackId(), trackInfo.getMediaPlatformCode(), clickImpressionParam);
                return;
            }
            advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(trackInfo.getMediaPlatformCode());
            if (advTrackingProcess == null) {
                log.error("[clickImpression] media process not exist,media={},param={}", trackInfo.getMediaPlatformCode(), clickImpressionParam);
                return;
            }
        }

        ClickImpressionDTO clickImpressionDTO = new ClickImpressionDTO();
        // Copies the shared fields from the param first. ts is set separately below because the
        // param holds it as a string.
        BeanCopierUtil.copyProperties(clickImpressionParam, clickImpressionDTO);
        PcClickDTO pcClickDTO = new PcClickDTO();

        // ts is parsed through Double so that decimal input is accepted, for example "12.9"
        // becomes 12 because longValue truncates. A ts that fails to parse drops the whole click
        // with no log and no redirect. A missing ts leaves whatever the copy produced.
        if (StringUtils.hasText(clickImpressionParam.getTs())) {
            try {
                clickImpressionDTO.setTs(Double.valueOf(clickImpressionParam.getTs()).longValue());
            } catch (Exception e) {
                return;
            }
        }

        // These track fields overwrite any same-named values copied from the param.
        clickImpressionDTO.setTrack_name(trackInfo.getTrackName());
        clickImpressionDTO.setBooking(trackInfo.getBooking());
        clickImpressionDTO.setTrack_type(trackInfo.getTrackType());
        clickImpressionDTO.setMedia(trackInfo.getMediaPlatformCode());
        clickImpressionDTO.setNetworkname(trackInfo.getMediaPlatformName());
        // A non-empty CPA iOS channel name replaces the media platform name as networkname.
        if (StringUtils.hasText(trackInfo.getCpaIosChannelName())) {
            clickImpressionDTO.setNetworkname(trackInfo.getCpaIosChannelName());
        }
        clickImpressionDTO.setAppKey(trackInfo.getAppKey());


        // For PC app keys, the fully enriched DTO is copied into a PcClickDTO and goes through
        // processPcClick. All other platforms go through processClick with the ClickImpressionDTO.
        // The copy has to come after the enrichment above so the PC path receives the track
        // fields.
        if (PlatformEnum.PC.getCode().equals(attributionManager.getPlatformByAppKey(trackInfo.getAppKey()))) {
            //pc 点击上报处理过程
            BeanCopierUtil.copyProperties(clickImpressionDTO, pcClickDTO);
            advTrackingProcess.processPcClick(pcClickDTO);
        } else {
            advTrackingProcess.processClick(clickImpressionDTO);
        }

        //处理jump link
        if (Boolean.TRUE.toString().equalsIgnoreCase(clickImpressionDTO.getRedirect_flag())) {
            //百度推广跳转时在jump link上附带bd_vid
            if (MediaEnum.BAIDU_OCPC.getCode().equals(trackInfo.getMediaPlatformCode())) {
                // For Baidu OCPC, the jump link gets bd_vid appended as a query parameter taken
                // from the DTO after processing. String concatenation turns a null bd_vid into the
                // text "null".
                String redirectUrl = trackInfo.getJumpLink() + "?" + "bd_vid=" + clickImpressionDTO.getBd_vid();
                // The redirect is sent only after the click has been processed, so the click is
                // recorded even though the response is then committed to the redirect.
                response.sendRedirect(redirectUrl);
            } else {
                response.sendRedirect(trackInfo.getJumpLink());
            }
        }
    }
}
