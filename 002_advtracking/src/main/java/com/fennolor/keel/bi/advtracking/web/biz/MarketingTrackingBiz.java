/*
 * Handles a click on a tracking short link: it resolves the short code to a track, records the
 * click through the processor for that track's media platform, and redirects the client. A code
 * with a onelink entry whose onelinkType is true is first mapped to a per-platform short code,
 * chosen by the operating system parsed from the user agent. Other codes are resolved directly.
 * When a lookup or check fails, an INVALID error body is written to the response instead of a
 * redirect.
 */
package com.fennolor.keel.bi.advtracking.web.biz;

import com.fennolor.keel.bi.advtracking.config.AdvTrackingConfig;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.StatusCodeEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackShortAccessor;
import com.fennolor.keel.bi.advtracking.db.service.TrackOnelinkService;
import com.fennolor.keel.bi.advtracking.media.AdvTrackingProcess;
import com.fennolor.keel.bi.advtracking.model.HttpResponse;
import com.fennolor.keel.bi.advtracking.model.TrackShortInfo;
import com.fennolor.keel.bi.advtracking.model.TrackShortOnelink;
import com.fennolor.keel.bi.advtracking.util.HttpUtil;
import com.fennolor.keel.bi.advtracking.util.UserAgentUtil;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MarketingTrackingBiz {
    private static final Logger log = LoggerFactory.getLogger(MarketingTrackingBiz.class);

    @Autowired
    AdvTrackingConfig advTrackingConfig;

    @Autowired
    TrackShortAccessor trackShortAccessor;

    @Autowired
    TrackInfoAccessor trackInfoAccessor;
    
    @Autowired
    TrackOnelinkService trackOnelinkService;

    /**
     * The platform code parsed from the user agent is used twice: to pick the onelink branch, and
     * as the platform stored on the click record.
     */
    public void click(HttpServletResponse response, String trackShortCode, String clientIp, String ua) throws Exception {
        Integer os = UserAgentUtil.getMobileOperatingSystem(ua);
        TrackShortOnelink trackOnelinkByShortCode = trackShortAccessor.getTrackOnelinkByShortCode(trackShortCode);
        TrackShortInfo trackShortInfo = null;
        // Boolean.TRUE.equals treats a null onelinkType as false, so such entries, and codes with
        // no onelink entry, go to the direct lookup below.
        if (trackOnelinkByShortCode != null && Boolean.TRUE.equals(trackOnelinkByShortCode.getOnelinkType())) {
            if (PlatformEnum.ANDROID.getCode().equals(os)) {
                trackShortInfo = trackShortAccessor.getTrackIdByShortCode(trackOnelinkByShortCode.getAndroidTrackShortCode());
            } else if (PlatformEnum.IOS.getCode().equals(os)) {
                trackShortInfo = trackShortAccessor.getTrackIdByShortCode(trackOnelinkByShortCode.getIosTrackShortCode());
            } else if (PlatformEnum.HARMONY.getCode().equals(os)) {
                trackShortInfo = trackShortAccessor.getTrackIdByShortCode(trackOnelinkByShortCode.getHarmonyTrackShortCode());
            } else {
                // For any OS other than Android, iOS or Harmony, the Android track is read only
                // for its PC jump link. The client is redirected there without building a click
                // record or calling processClick. If that track is missing, trackShortInfo stays
                // null and the INVALID response below is sent.
                trackShortInfo = trackShortAccessor.getTrackIdByShortCode(trackOnelinkByShortCode.getAndroidTrackShortCode());
                if (trackShortInfo != null) {
                    response.sendRedirect(trackShortInfo.getPcJumpLink());
                    return;
                }
            }
        } else {
            trackShortInfo = trackShortAccessor.getTrackIdByShortCode(trackShortCode);
        }
        // Null here means the code is unknown, or the per-platform code chosen from the onelink
        // does not resolve.
        if (trackShortInfo == null) {
            log.error("[click] track short code not exist,trackShortCode={},ip={},ua={}", trackShortCode, clientIp, ua);
            HttpUtil.printToResponse(response, HttpResponse.error(StatusCodeEnum.INVALID));
            return;
        }
        if (!StringUtils.hasText(trackShortInfo.getMediaPlatformCode())) {
            log.error("[click] track media platform code is empty,trackId={},media={},trackShortCode={}", trackShortInfo.getTrackId(), trackShortInfo.getMediaPlatformCode(), trackShortCode);
            HttpUtil.printToResponse(response, HttpResponse.error(StatusCodeEnum.INVALID));
            return;
        }
        // Processors are looked up by media platform code, which is why the blank check above must
        // come first.
        AdvTrackingProcess advTrackingProcess = advTrackingConfig.getAdvTrackingProcess(trackShortInfo.getMediaPlatformCode());
        if (advTrackingProcess == null) {
            log.error("[click] media process not exist,media={},trackShortCode={}", trackShortInfo.getMediaPlatformCode(), trackShortCode);
            HttpUtil.printToResponse(response, HttpResponse.error(StatusCodeEnum.INVALID));
            return;
        }
        String deviceModel = UserAgentUtil.parseDeviceModel(ua);
        String deviceSystem = UserAgentUtil.parseDeviceSystem(ua);
        // pid is filled from the track's projectId. platform comes from the user agent, not from
        // the track, so an Android-built track opened from iOS through a direct code is recorded
        // as iOS.
        ClickImpressionDTO clickImpressionDTO = new ClickImpressionDTO();
        clickImpressionDTO.setTrack_id(trackShortInfo.getTrackId());
        clickImpressionDTO.setPid(trackShortInfo.getProjectId());
        clickImpressionDTO.setPlatform(os);
        clickImpressionDTO.setIp(clientIp);
        clickImpressionDTO.setUa(ua);
        clickImpressionDTO.setModel(deviceModel);
        clickImpressionDTO.setOs_version(deviceSystem);
        clickImpressionDTO.setTrack_name(trackShortInfo.getTrackName());
        clickImpressionDTO.setBooking(trackShortInfo.getBooking());
        clickImpressionDTO.setMedia(trackShortInfo.getMediaPlatformCode());
        clickImpressionDTO.setNetworkname(trackShortInfo.getMediaPlatformName());
        clickImpressionDTO.setAppKey(trackShortInfo.getAppKey());
        // The click is recorded before the redirect, so an exception thrown by processClick
        // propagates and the client is never redirected to the jump link.
        advTrackingProcess.processClick(clickImpressionDTO);
        response.sendRedirect(trackShortInfo.getJumpLink());
    }
}
