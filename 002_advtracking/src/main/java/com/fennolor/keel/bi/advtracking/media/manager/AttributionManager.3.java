package com.fennolor.keel.bi.advtracking.media.manager;
import com.fennolor.keel.bi.advtracking.cache.CacheKey;
import com.fennolor.keel.bi.advtracking.cache.CacheManager;
import com.fennolor.keel.bi.advtracking.constant.Constant;
import com.fennolor.keel.bi.advtracking.constant.enumeration.AttributionTypeEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.DeviceInfoEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaCategory;
import com.fennolor.keel.bi.advtracking.constant.enumeration.MediaEnum;
import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.db.accessor.TrackInfoAccessor;
import com.fennolor.keel.bi.advtracking.db.mongo.DynamicMongoTemplate;
import com.fennolor.keel.bi.advtracking.db.mongo.MongoTableEnum;
import com.fennolor.keel.bi.advtracking.db.mongo.entity.AttributionEntity;
import com.fennolor.keel.bi.advtracking.log.BiLogManager;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;
import com.fennolor.keel.bi.advtracking.model.TrackInfo;
import com.fennolor.keel.bi.advtracking.util.DateUtil;
import com.fennolor.keel.bi.advtracking.util.DeviceInfoUtil;
import com.fennolor.keel.bi.advtracking.util.IpUtil;
import com.fennolor.keel.bi.advtracking.util.JsonUtil;
import com.fennolor.keel.bi.advtracking.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AttributionManager {

	private static final Logger log = LoggerFactory.getLogger(AttributionManager.class);

	@Autowired
	CacheManager cacheManager;

	@Autowired
	DynamicMongoTemplate dynamicMongoTemplate;

	@Autowired
	TrackInfoAccessor trackInfoAccessor;

	@Autowired
	BiLogManager biLogManager;

	
	/**
	 * 遍历归因
	 * @return 归因结果，获取锁失败时返回null
	 */
	public AttributionEntity attribution(DeviceactiveDTO deviceactiveDTO, AttributionTypeEnum attributionType,
			String attributionId, Integer reAttributionLostSeconds, Integer lastAttributionTs) {
		// The entity is filled from the DTO before the lock is taken, so nothing is held while it
		// is built. A receiveTime that is not an integer throws NumberFormatException here, before
		// any lock exists and without the RuntimeException wrapping used further down.
		String projectId = deviceactiveDTO.getProjectId();
		String appKey = deviceactiveDTO.getAppKey();
		int eventTimestamp = Integer.parseInt(deviceactiveDTO.getReceiveTime());
		Integer platform = Integer.valueOf(deviceactiveDTO.getPlatform());
		
		AttributionEntity attributionEntity = new AttributionEntity();
		attributionEntity.setId(attributionId);
		attributionEntity.setInstallTime(DateUtil.zoneFormat(eventTimestamp, Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
		attributionEntity.setInstallTs(eventTimestamp);
		attributionEntity.setPid(projectId);
		attributionEntity.setPlatform(platform);
		attributionEntity.setChannel(deviceactiveDTO.getChannel());
		attributionEntity.setSubChan(deviceactiveDTO.getSubChan());
		attributionEntity.setDeviceId(deviceactiveDTO.getDeviceId());
		attributionEntity.setDeviceTimezone(deviceactiveDTO.getDTimezone());
		attributionEntity.setOsVersion(deviceactiveDTO.getDeviceSystem());
		attributionEntity.setDeviceType(deviceactiveDTO.getDeviceModel());

		// 设备信息
		attributionEntity.setImei(deviceactiveDTO.getImei());
		attributionEntity.setAndroidid(deviceactiveDTO.getAndroidId());
		attributionEntity.setOaid(deviceactiveDTO.getOaid());
		attributionEntity.setIdfa(deviceactiveDTO.getIdfa());
		attributionEntity.setIdfv(deviceactiveDTO.getIdfv());
		attributionEntity.setCaid1(deviceactiveDTO.getCaid1());
		attributionEntity.setCaid2(deviceactiveDTO.getCaid2());

		attributionEntity.setIp(deviceactiveDTO.getClientIp());
		String countryCode = IpUtil.getCountryCodeByIp(deviceactiveDTO.getClientIp());
		attributionEntity.setCountry(countryCode);
		attributionEntity.setUa(deviceactiveDTO.getUa());
		attributionEntity.setAppKey(deviceactiveDTO.getAppKey());

		attributionEntity.setAttributionType(attributionType.getCode());
		attributionEntity.setBiChannel(Util.getBiChannel(deviceactiveDTO.getPlatform(), deviceactiveDTO.getChannel(), deviceactiveDTO.getSubChan()));

		attributionEntity.setReAttributionUpload(Boolean.FALSE);
		attributionEntity.setClientVersion(deviceactiveDTO.getClientVersion());
		attributionEntity.setReAttributionLostSeconds(reAttributionLostSeconds);
		
		// 获取分布式锁
		String attributionLockKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
				CacheKey.RedisKeyPrefix.ATTRIBUTION_LOCK, projectId, appKey, deviceactiveDTO.getDeviceId());
		// A fresh value for each call; the same value is passed to the release in the finally
		// block.
		String attributionLockValue = Util.generateUUIDWithoutHyphen();
		Boolean lockSuccess = cacheManager.tryGetDistributedLock(attributionLockKey, attributionLockValue);
		// Another call holds the lock for this device, so this returns null and callers must
		// expect null. A null Boolean from the lock call would throw on unboxing.
		if (!lockSuccess) {
			return null;
		}
		// The finally block releases the lock on every exit after this point: the early return of
		// a cached result, a normal finish, or a wrapped exception.
		try {
			// 从redis缓存中获取归因结果
			String attributionIdRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
					CacheKey.RedisKeyPrefix.ATTRIBUTION, projectId, appKey, deviceactiveDTO.getDeviceId());
			String attributionInfoId = cacheManager.getString(attributionIdRedisKey);
	        // A cached result is reused only when it exists and parses, the channel check says
	        // this is not a different-channel activation, and the double check on its install time
	        // passes. Otherwise full attribution runs again under the same lock.
	        if (StringUtils.hasText(attributionInfoId)) {
				String attributionRedisKey = CacheKey.getRedisKeyByProjectIdAndAppKey(
						CacheKey.RedisKeyPrefix.ATTRIBUTION_ID, projectId, attributionEntity.getAppKey(), attributionId);
				String attributionInfo = cacheManager.getString(attributionRedisKey);
				if (StringUtils.hasText(attributionInfo)) {
					AttributionEntity doubleCheckAttributionEntity = JsonUtil.jsonToObject(attributionInfo, AttributionEntity.class);
					if (doubleCheckAttributionEntity != null) {
						if (!differentChannelActiveAndNew(projectId, doubleCheckAttributionEntity.getBiChannel(), attributionEntity.getBiChannel())) {
							// 双重校验
							if (doubleCheckAttributionInfo(doubleCheckAttributionEntity.getInstallTs(), eventTimestamp)) {
								return doubleCheckAttributionEntity;
							}
						}
					}
				}
			}
			
			LastClickInfo lastClickInfo = new LastClickInfo();
			lastClickInfo.setHasClick(Boolean.FALSE);
			// Stays null for any platform other than iOS, Android or Harmony. In that case adid is
			// not set and nothing is saved or cached, but the entity is still returned and may
			// still be written to the Adevent log.
			MongoTableEnum mongoTable = null;
			
			if (PlatformEnum.IOS.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getIOSAdid(deviceactiveDTO.getIdfa(), deviceactiveDTO.getIdfv(), deviceactiveDTO.getDeviceId()));
			} else if (PlatformEnum.ANDROID.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getAndroidAdid(deviceactiveDTO.getImei(), deviceactiveDTO.getOaid(), deviceactiveDTO.getAndroidId(), deviceactiveDTO.getDeviceId()));
			} else if (PlatformEnum.HARMONY.getCode().equals(platform)) {
				mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
				attributionEntity.setAdid(DeviceInfoUtil.getHarmonyAdid(deviceactiveDTO.getOaid(), deviceactiveDTO.getDeviceId()));
			}
			// ------------------------------责任链归因---------------------------
			// 是否优先搜索匹配
			boolean searchFirst = searchFirstChannel(projectId, attributionEntity.getBiChannel());
			// The order of this chain matters. Search clicks come first when the channel is marked
			// for them, then ordinary activation clicks. Booking clicks are tried only if nothing
			// matched and needMatchBookingClick allows it, again with search before ordinary. Each
			// step runs only while hasClick is still false. The flags are (booking, search).
			if (searchFirst) {
				// 遍历搜索匹配激活点击
				lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.FALSE, Boolean.TRUE);
			}
			if (!lastClickInfo.getHasClick()) {
				// 遍历匹配激活点击
				lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.FALSE, Boolean.FALSE);
			}
			if (!lastClickInfo.getHasClick() && needMatchBookingClick(projectId, appKey, eventTimestamp)) {
				if (searchFirst) {
					// 遍历搜索匹配预约点击
					lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.TRUE, Boolean.TRUE);
				}
				if (!lastClickInfo.getHasClick()) {
					// 遍历匹配预约点击
					lastClickInfo = lastClickAttribution(deviceactiveDTO, Boolean.TRUE, Boolean.FALSE);
				}
			}
			// Copied even when no click matched. Both branches below may overwrite it.
			attributionEntity.setAttributionDeviceInfo(lastClickInfo.getAttributionDeviceInfo());
			// ------------------------------责任链归因---------------------------
			if (!lastClickInfo.getHasClick()) {
				// 非链接归因
				String biChannel = attributionEntity.getBiChannel();
				// With no click, a CPA channel is credited to its configured name. Any other
				// channel goes to the media code that compositeChannelAttribution returns, with
				// empty device info.
				boolean isCpaChannel = isCpaChannel(projectId, biChannel);
				if (isCpaChannel) {
					// CPA渠道
					String cpaChannelName = getCpaChannelName(projectId, biChannel);
					attributionEntity.setMedia(cpaChannelName);
	                attributionEntity.setMediaCategory(MediaCategory.CPA.getValue());
					attributionEntity.setNetworkname(cpaChannelName);
	                // A CPA tracker hash uses biChannel for all three id slots, matching campaign,
	                // adgroup and creative ids set just below.
	                attributionEntity.setTracker(getTrackerMd5ByIds(cpaChannelName, biChannel, biChannel, biChannel));
					attributionEntity.setCampaign_id(biChannel);
					attributionEntity.setAdgroup_id(biChannel);
					attributionEntity.setCreative_id(biChannel);
					attributionEntity.setAttributionDeviceInfo(DeviceInfoEnum.CPA.getField());
					// CPA渠道对比归因
					attributionEntity = compareCpaAttributionResult(attributionEntity, deviceactiveDTO);
				} else {
					// 其他渠道
					String mediaCode = compositeChannelAttribution(projectId, biChannel);
					attributionEntity.setMedia(mediaCode);
	                attributionEntity.setNetworkname(mediaCode);
					attributionEntity.setTracker(getOrganicTrackerMd5(mediaCode));
					attributionEntity.setAttributionDeviceInfo("");
				}
			} else {
				// 链接归因
				TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(lastClickInfo.getClickEntity().getTrack_id());

				// The click time is optional. When ts is null, clickTime and clickTs stay unset.
				if (lastClickInfo.getClickEntity().getTs() != null) {
					attributionEntity.setClickTime(DateUtil.zoneFormat(lastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
					attributionEntity.setClickTs(lastClickInfo.getClickEntity().getTs());
				}
				attributionEntity.setMedia(lastClickInfo.getClickEntity().getMedia());
				// Media category is set only when the track is found and is otherwise left empty.
				if (trackInfo != null) {
					attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
				}
				attributionEntity.setNetworkname(lastClickInfo.getClickEntity().getNetworkname());
				attributionEntity.setAccount_id(lastClickInfo.getClickEntity().getAccount_id());
				attributionEntity.setTracker(getMobileMediaTrackerMd5(lastClickInfo.getClickEntity().getTrack_id(), lastClickInfo.getClickEntity().getNetworkname(),
						lastClickInfo.getClickEntity().getCampaign_id(), lastClickInfo.getClickEntity().getCampaign_name(),
						lastClickInfo.getClickEntity().getAdgroup_id(), lastClickInfo.getClickEntity().getAdgroup_name(),
						lastClickInfo.getClickEntity().getCreative_id(), lastClickInfo.getClickEntity().getCreative_name()));
				// Stored as "name:id", e.g. track name "spring" with id 123 gives "spring:123".
				attributionEntity.setTrackername(lastClickInfo.getClickEntity().getTrack_name() + ":" + lastClickInfo.getClickEntity().getTrack_id());
				attributionEntity.setCampaign_id(lastClickInfo.getClickEntity().getCampaign_id());
				attributionEntity.setCampaign_name(lastClickInfo.getClickEntity().getCampaign_name());
				attributionEntity.setAdgroup_id(lastClickInfo.getClickEntity().getAdgroup_id());
				attributionEntity.setAdgroup_name(lastClickInfo.getClickEntity().getAdgroup_name());
				attributionEntity.setCreative_id(lastClickInfo.getClickEntity().getCreative_id());
				attributionEntity.setCreative_name(lastClickInfo.getClickEntity().getCreative_name());
				attributionEntity.setCaid(lastClickInfo.getClickEntity().getCaid());
				attributionEntity.setCallback(lastClickInfo.getClickEntity().getCallback());
				attributionEntity.setCallbackParam(lastClickInfo.getClickEntity().getCallback_param());
				attributionEntity.setCsite(lastClickInfo.getClickEntity().getCsite());
				attributionEntity.setSiteid(lastClickInfo.getClickEntity().getSiteid());
				attributionEntity.setConvert(lastClickInfo.getClickEntity().getConvert());
				attributionEntity.setRequest_id(lastClickInfo.getClickEntity().getRequest_id());
				attributionEntity.setMid1(lastClickInfo.getClickEntity().getMid1());
				attributionEntity.setMid2(lastClickInfo.getClickEntity().getMid2());
				attributionEntity.setMid3(lastClickInfo.getClickEntity().getMid3());
				attributionEntity.setMid4(lastClickInfo.getClickEntity().getMid4());
				attributionEntity.setMid5(lastClickInfo.getClickEntity().getMid5());
				attributionEntity.setMid6(lastClickInfo.getClickEntity().getMid6());
				attributionEntity.setTrack_id(lastClickInfo.getClickEntity().getTrack_id().toString());
				attributionEntity.setTrack_name(lastClickInfo.getClickEntity().getTrack_name());
				attributionEntity.setClickLogId(lastClickInfo.getClickEntity().getLogId().toString());
				attributionEntity.setPhoto_id(lastClickInfo.getClickEntity().getPhotoid());
				attributionEntity.setElement_info(lastClickInfo.getClickEntity().getElement_info());
				attributionEntity.setClick_id(lastClickInfo.getClickEntity().getClick_id());
				attributionEntity.setCreative_components_info(lastClickInfo.getClickEntity().getCreative_components_info());
			}
			// iOS-only steps in a fixed order. First compare with other attribution using idfv.
			// Then ASA runs if it is enabled for the project and a token is present. The organic
			// check comes last, so a result changed by ASA to non-organic skips the CPA click
			// fallback.
			if (PlatformEnum.IOS.getCode().equals(platform)) {
				// iOS对比其他归因方式
				attributionEntity = compareAttributionResult(attributionEntity, deviceactiveDTO.getIdfv(), Boolean.TRUE);
				if (enableAsaIntegration(projectId) && StringUtils.hasText(deviceactiveDTO.getAsatoken())) {
					attributionEntity = compareAsaAttributionResult(attributionEntity, attributionType, deviceactiveDTO, lastAttributionTs);
				}
				// 链接归因的自然量
				if (MediaEnum.ORGANIC.getCode().equals(attributionEntity.getMedia())) {
					// Fallback for results still organic: a matched CPA click turns the result
					// into a link attribution.
					LastClickInfo cpaLastClickInfo = cpaLastClickAttribution(deviceactiveDTO);
					if (cpaLastClickInfo.getHasClick()) {
						String biChannel = attributionEntity.getBiChannel();
						TrackInfo trackInfo = trackInfoAccessor.getTrackInfoById(cpaLastClickInfo.getClickEntity().getTrack_id());

						if (cpaLastClickInfo.getClickEntity().getTs() != null) {
							attributionEntity.setClickTime(DateUtil.zoneFormat(cpaLastClickInfo.getClickEntity().getTs().intValue(), Constant.DEFAULT_TIMEZONE.intValue(), DateUtil.DTF_DATETIME));
							attributionEntity.setClickTs(cpaLastClickInfo.getClickEntity().getTs());
						}
						attributionEntity.setMedia(cpaLastClickInfo.getClickEntity().getMedia());
						if (trackInfo != null) {
							attributionEntity.setMediaCategory(trackInfo.getMediaPlatformCategory());
						}
						attributionEntity.setNetworkname(cpaLastClickInfo.getClickEntity().getNetworkname());
						// In this fallback the track id stands in for the campaign id, and
						// biChannel fills the adgroup and creative slots, both in the tracker hash
						// and in the fields below.
						attributionEntity.setTracker(getTrackerMd5ByIds(cpaLastClickInfo.getClickEntity().getNetworkname(), cpaLastClickInfo.getClickEntity().getTrack_id().toString(), biChannel, biChannel));
						attributionEntity.setTrackername(cpaLastClickInfo.getClickEntity().getTrack_name() + ":" + cpaLastClickInfo.getClickEntity().getTrack_id());
						attributionEntity.setCampaign_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
						attributionEntity.setAdgroup_id(biChannel);
						attributionEntity.setCreative_id(biChannel);
						attributionEntity.setRequest_id(cpaLastClickInfo.getClickEntity().getRequest_id());
						attributionEntity.setCallback(cpaLastClickInfo.getClickEntity().getCallback());
						attributionEntity.setCallbackParam(cpaLastClickInfo.getClickEntity().getCallback_param());
						attributionEntity.setTrack_id(cpaLastClickInfo.getClickEntity().getTrack_id().toString());
						attributionEntity.setTrack_name(cpaLastClickInfo.getClickEntity().getTrack_name());
						attributionEntity.setClickLogId(cpaLastClickInfo.getClickEntity().getLogId().toString());
						attributionEntity.setAttributionDeviceInfo(cpaLastClickInfo.getAttributionDeviceInfo());
					}
				}
			}
			log.info("[attribution] attribution success,projectId={},deviceId={},attributionInfo={}", deviceactiveDTO.getProjectId(), deviceactiveDTO.getDeviceId(), attributionEntity);
			// 保存数据
			if (mongoTable != null) {
				// Save comes before caching, so a cached entry always refers to a stored document.
				// A save failure skips the cache and the log and is rethrown wrapped.
				dynamicMongoTemplate.save(projectId, attributionEntity, mongoTable.getName());
				// 缓存归因结果，有效期7天
				cacheAttributionDeviceInfo(projectId, attributionEntity, 7 * 24 * 60 * 60 * 1000L);
			}
			// Only install and new-device attribution produce an Adevent log line. Other types are
			// saved but not logged here.
			if (AttributionTypeEnum.ATTRIBUTION_INSTALL.equals(attributionType) || AttributionTypeEnum.ATTRIBUTION_NEW_DEVICE.equals(attributionType)) {
				// 激活归因写Adevent日志
				biLogManager.writeBiLogAdevent(attributionEntity);
			}
		} catch (Exception e) {
			// Checked and unchecked exceptions alike reach the caller as RuntimeException.
			throw new RuntimeException(e);
		} finally {
			// 释放redis锁
			cacheManager.releaseDistributedLock(attributionLockKey, attributionLockValue);
		}
		// This may be the object returned by the compare steps rather than the one created at the
		// start.
		return attributionEntity;
	}

	
	/**
	 * 保存归因信息并更新缓存
	 */
	public void updateAttributionInfo(AttributionEntity newDeviceAttribution) {
		// Uses the same platform-to-table mapping as attribution. For an unknown platform nothing
		// is saved or cached, and no error is raised.
		MongoTableEnum mongoTable = null;
		if (PlatformEnum.IOS.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.IOS_ATTRIBUTION;
		} else if (PlatformEnum.ANDROID.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.ANDROID_ATTRIBUTION;
		} else if (PlatformEnum.HARMONY.getCode().equals(newDeviceAttribution.getPlatform())) {
			mongoTable = MongoTableEnum.HARMONY_ATTRIBUTION;
		}
		if (mongoTable != null) {
			// The project id comes from the entity's pid, so it must be set before this is called.
			dynamicMongoTemplate.save(newDeviceAttribution.getPid(), newDeviceAttribution, mongoTable.getName());
			// 缓存归因结果，有效期7天
			cacheAttributionDeviceInfo(newDeviceAttribution.getPid(), newDeviceAttribution, 7 * 24 * 60 * 60 * 1000L);
		}
	}
}
