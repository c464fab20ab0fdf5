/*
 * Turns one split deviceactive log line into a DeviceactiveDTO by copying each field from a fixed
 * position. Lines with fewer than 39 fields give null. Indices 0–38 map one-to-one to setters.
 * Index 39 is stored as the ASA token only when the platform field equals the iOS code and a 40th
 * field exists.
 */
package com.fennolor.keel.bi.advtracking.log.transformer;

import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;
import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;

import java.util.List;
import java.util.function.Function;

public class DeviceactiveLogTransformer implements Function<List<String>, DeviceactiveDTO> {
	/**
	 * deviceactive 39个字段，IOS渠道能取得到asatoken
	 */
	final int logSize = 39;

	@Override
	public DeviceactiveDTO apply(List<String> logFields) {
		// Short lines return null instead of throwing IndexOutOfBoundsException, so callers must
		// null-check the result; for example, a 38-field line gives null.
		if (logFields.size() < logSize) {
			return null;
		}

		DeviceactiveDTO dto = new DeviceactiveDTO();
		dto.setLogTime(logFields.get(0));
		dto.setEventTime(logFields.get(1));
		dto.setDTimezone(logFields.get(2));
		dto.setLogId(logFields.get(3));
		dto.setLogType(logFields.get(4));
		dto.setProjectId(logFields.get(5));
		dto.setPlatform(logFields.get(6));
		dto.setChannel(logFields.get(7));
		dto.setSubChan(logFields.get(8));
		dto.setDeviceId(logFields.get(9));
		dto.setServerId(logFields.get(10));
		dto.setStepCode(logFields.get(11));
		dto.setUserId(logFields.get(12));
		dto.setRoleId(logFields.get(13));
		dto.setRoleLevel(logFields.get(14));
		dto.setDeviceSystem(logFields.get(15));
		dto.setDeviceModel(logFields.get(16));
		dto.setClientVersion(logFields.get(17));
		dto.setNetworkType(logFields.get(18));
		dto.setResolution(logFields.get(19));
		dto.setExtra1(logFields.get(20));
		dto.setExtra2(logFields.get(21));
		dto.setSessionId(logFields.get(22));
		dto.setSequence(logFields.get(23));
		dto.setClientIp(logFields.get(24));
		dto.setReceiveTime(logFields.get(25));
		dto.setSendTime(logFields.get(26));
		dto.setOaid(logFields.get(27));
		dto.setImei(logFields.get(28));
		dto.setAndroidId(logFields.get(29));
		dto.setGaid(logFields.get(30));
		dto.setMac(logFields.get(31));
		dto.setIdfa(logFields.get(32));
		dto.setIdfv(logFields.get(33));
		dto.setUa(logFields.get(34));
		dto.setIsp(logFields.get(35));
		dto.setCaid1(logFields.get(36));
		dto.setCaid2(logFields.get(37));
		dto.setAppKey(logFields.get(38));

		// The iOS code is compared as a string against the raw platform field, and the size check
		// guards index 39. For example, an iOS line with 39 fields keeps asatoken unset, while one
		// with 40 fields sets it. Fields after index 39 are ignored.
		if (PlatformEnum.IOS.getCode().toString().equals(dto.getPlatform())
				&& logFields.size() > logSize) {
			// 获取asatoken
			dto.setAsatoken(logFields.get(39));
		}

		return dto;
	}
}
