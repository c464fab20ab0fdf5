/*
 * Maps a split web event log line onto a WebEventDTO by fixed position, returning null when it has
 * fewer than 22 fields.
 */
package com.fennolor.keel.bi.advtracking.log.transformer;

import com.fennolor.keel.bi.advtracking.log.dto.WebEventDTO;

import java.util.List;
import java.util.function.Function;

public class WebEventLogTransformer implements Function<List<String>, WebEventDTO> {
	final int logSize = 22;

	@Override
	public WebEventDTO apply(List<String> logFields) {

		// Only short lines are rejected. A line with more than 22 fields is accepted, and entries
		// from index 22 onward are ignored.
		if (logFields.size() < logSize) {
			return null;
		}

		WebEventDTO dto = new WebEventDTO();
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
		// In this layout index 11 is the user id, whereas the deviceactive layout puts the step
		// code there, so positions differ per log type.
		dto.setUserId(logFields.get(11));
		dto.setRoleId(logFields.get(12));
		dto.setRoleLevel(logFields.get(13));
		dto.setEventName(logFields.get(14));
		dto.setEventValue(logFields.get(15));
		dto.setUa(logFields.get(16));
		dto.setExtra1(logFields.get(17));
		dto.setExtra2(logFields.get(18));
		dto.setClientIp(logFields.get(19));
		dto.setReceiveTime(logFields.get(20));
		dto.setSendTime(logFields.get(21));

		return dto;

	}
}
