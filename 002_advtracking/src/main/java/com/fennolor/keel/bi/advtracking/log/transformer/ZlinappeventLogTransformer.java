/*
 * Maps split zlinappevent log lines in three accepted layouts onto a ZlinappeventDTO. Indices 0–24
 * are shared by all layouts. A 30-field line carries session, sequence, client IP, receive time
 * and send time at 25–29. Lines of 37 or more fields place device identifiers at 25–31 before
 * those five fields. A 38-field line has one extra field at 32, which is skipped.
 */
package com.fennolor.keel.bi.advtracking.log.transformer;

import com.fennolor.keel.bi.advtracking.log.dto.ZlinappeventDTO;

import java.util.List;
import java.util.function.Function;

public class ZlinappeventLogTransformer implements Function<List<String>, ZlinappeventDTO> {
	/**
	 * zlinappevent 37个字段，38个字段时跳过第32位字段
	 * 旧格式 30个字段
	 */
	final int logSize = 37;

	@Override
	public ZlinappeventDTO apply(List<String> logFields) {

		int curLogSize = logFields.size();
		// Accepted sizes are exactly 30, or 37 and above. For example, 29 or 31–36 fields give
		// null.
		if (curLogSize != 30 && curLogSize < logSize) {
			return null;
		}

		ZlinappeventDTO dto = new ZlinappeventDTO();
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
		dto.setDeviceModel(logFields.get(11));
		dto.setAdAppid(logFields.get(12));
		dto.setPcAdid(logFields.get(13));
		dto.setCtvPlatform(logFields.get(14));
		dto.setUa(logFields.get(15));
		dto.setDeviceSystem(logFields.get(16));
		dto.setUserId(logFields.get(17));
		dto.setRoleId(logFields.get(18));
		dto.setRoleLevel(logFields.get(19));
		dto.setEventName(logFields.get(20));
		dto.setEventValue(logFields.get(21));
		dto.setTransactionId(logFields.get(22));
		dto.setCurrencyAmount(logFields.get(23));
		dto.setCurrencyType(logFields.get(24));
		// A 30-field line has no device identifiers, so idfa, idfv, caid, imei, oaid and androidId
		// stay unset.
		if (curLogSize == 30) {
			dto.setSessionId(logFields.get(25));
			dto.setSequence(logFields.get(26));
			dto.setClientIp(logFields.get(27));
			dto.setReceiveTime(logFields.get(28));
			dto.setSendTime(logFields.get(29));
		} else {
			dto.setIdfa(logFields.get(25));
			dto.setIdfv(logFields.get(26));
			dto.setCaid1(logFields.get(27));
			dto.setCaid2(logFields.get(28));
			dto.setImei(logFields.get(29));
			dto.setOaid(logFields.get(30));
			dto.setAndroidId(logFields.get(31));
			// Only exactly 38 fields shift the tail by one. Lines of 39 or more use the 37-field
			// positions 32–36 and ignore trailing fields.
			if (curLogSize == 38) {
				dto.setSessionId(logFields.get(33));
				dto.setSequence(logFields.get(34));
				dto.setClientIp(logFields.get(35));
				dto.setReceiveTime(logFields.get(36));
				dto.setSendTime(logFields.get(37));
			} else {
				dto.setSessionId(logFields.get(32));
				dto.setSequence(logFields.get(33));
				dto.setClientIp(logFields.get(34));
				dto.setReceiveTime(logFields.get(35));
				dto.setSendTime(logFields.get(36));
			}
		}

		return dto;
	}
}
