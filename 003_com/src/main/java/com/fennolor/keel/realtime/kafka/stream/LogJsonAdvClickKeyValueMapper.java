/*
 * Maps a parsed ad-click JSON object to the positional field list used by the rest of the stream.
 * The list holds 51 strings in a fixed order, mixing model values with fixed literals and the
 * configured project name. Later stages read fields by position, so reordering, adding or removing
 * an entry shifts every later field.
 */
package com.fennolor.keel.realtime.kafka.stream;

import com.fennolor.keel.realtime.Config;
import com.fennolor.keel.realtime.model.AdvClick;
import com.fennolor.keel.realtime.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class LogJsonAdvClickKeyValueMapper extends LogJsonKeyValueMapper<AdvClick> {
    public LogJsonAdvClickKeyValueMapper() {
        super(AdvClick.class);
    }

    @Override
    public List<String> logTransformer(AdvClick model) {
        List<String> log = new ArrayList<>();
        // Position 0 is the formatted time and position 1 the raw timestamp; the timestamp appears
        // again at position 29.
        log.add(DateUtils.formatDate(model.getTsDate(), "yyyy-MM-dd HH:mm:ss"));
        // toString on a null timestamp, log id, platform or track id throws, and the base mapper
        // turns that into an empty record.
        log.add(model.getTs().toString());
        log.add("UTC+0800");
        log.add(model.getLogId().toString());
        log.add("zlclick");
        log.add(Config.getInstance().getProject());
        log.add(model.getPlatform().toString());
        log.add(model.getNetworkname());
        log.add(model.getTrack_id().toString());
        log.add(model.getTrack_name());
        log.add(model.getAccount_id());
        log.add(model.getCampaign_id());
        log.add(model.getCampaign_name());
        log.add(model.getAdgroup_id());
        log.add(model.getAdgroup_name());
        log.add(model.getCreative_id());
        log.add(model.getCreative_name());
        log.add(model.getOs_version());
        log.add(model.getModel());
        log.add(model.getImei());
        log.add(model.getAndroidid());
        log.add(model.getOaid());
        // Empty strings at positions 22, 25 and 46 fill slots with no model value, keeping later
        // fields aligned.
        log.add("");
        log.add(model.getMac());
        log.add(model.getIdfa());
        log.add("");
        log.add(model.getIdfv());
        log.add(model.getCaid1());
        log.add(model.getCaid2());
        log.add(model.getTs().toString());
        log.add(model.getIp());
        log.add(model.getUa());
        log.add(model.getCallback());
        log.add(model.getCallback_param());
        log.add(model.getCsite());
        log.add(model.getSiteid());
        log.add(model.getCtype());
        log.add(model.getConvert());
        log.add(model.getRequest_id());
        log.add(model.getMid1());
        log.add(model.getMid2());
        log.add(model.getMid3());
        log.add(model.getMid4());
        log.add(model.getMid5());
        log.add(model.getMid6());
        log.add(model.getAppKey());
        log.add("");
        log.add(model.getPhotoid());
        log.add(model.getElement_info());
        log.add(model.getClick_id());
        log.add(model.getCreative_components_info());
        return log;
    }

}
