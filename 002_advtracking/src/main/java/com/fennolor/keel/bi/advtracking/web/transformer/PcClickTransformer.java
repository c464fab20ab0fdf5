/*
 * Builds a PcClickDTO from a raw request parameter map by copying each known snake_case key that
 * is present onto the matching DTO field. A key that is missing, or mapped to null, leaves its
 * field at the DTO's default. Every value except track_id is copied as its toString text.
 */
package com.fennolor.keel.bi.advtracking.web.transformer;

import com.fennolor.keel.bi.advtracking.web.dto.PcClickDTO;

import java.util.Map;
import java.util.function.Function;

public class PcClickTransformer implements Function<Map<String, Object>, PcClickDTO> {

    @Override
    public PcClickDTO apply(Map<String, Object> requestParams) {
        PcClickDTO pcClickDTO = new PcClickDTO();
        // Map.get returns null both for an absent key and for a key stored with a null value, and
        // both cases skip the setter.
        Object zlcid = requestParams.get("zlcid");
        if(zlcid!=null) {
            pcClickDTO.setZlcid(zlcid.toString());
        }
        Object webOnly = requestParams.get("web_only");
        if(webOnly!=null) {
            pcClickDTO.setWeb_only(webOnly.toString());
        }
        Object trackId = requestParams.get("track_id");
        if(trackId!=null) {
            // track_id is parsed with Long.valueOf on its text, so "12" becomes 12L. Text such as
            // "abc", " 12" or "" throws NumberFormatException out of apply, and no DTO is
            // returned.
            pcClickDTO.setTrack_id(Long.valueOf(trackId.toString()));
        }

        Object accountId = requestParams.get("account_id");
        if(accountId!=null) {
            pcClickDTO.setAccount_id(accountId.toString());
        }
        Object campaignId = requestParams.get("campaign_id");
        if(campaignId!=null) {
            pcClickDTO.setCampaign_id(campaignId.toString());
        }
        Object campaignName = requestParams.get("campaign_name");
        if(campaignName!=null) {
            pcClickDTO.setCampaign_name(campaignName.toString());
        }
        Object adgroupId = requestParams.get("adgroup_id");
        if(adgroupId!=null) {
            pcClickDTO.setAdgroup_id(adgroupId.toString());
        }
        Object adgroupName = requestParams.get("adgroup_name");
        if(adgroupName!=null) {
            pcClickDTO.setAdgroup_name(adgroupName.toString());
        }
        Object creativeId = requestParams.get("creative_id");
        if(creativeId!=null) {
            pcClickDTO.setCreative_id(creativeId.toString());
        }
        Object creativeName = requestParams.get("creative_name");
        if(creativeName!=null) {
            pcClickDTO.setCreative_name(creativeName.toString());
        }
        // An empty map still yields a DTO, with every field left unset.
        return pcClickDTO;
    }
}
