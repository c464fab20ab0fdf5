package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * 用户与设备归因的对应关系 (userAttribution), one document per user id.
 */
@Data
public class UserAttributionEntity {

    private String id;
    /**
     * Spelled userid, unlike ConversionRegisterEntity's userId. Keep it when mapping by name.
     */
    private String userid;
    /**
     * The id of the device's attribution document.
     */
    private String deviceAttributionId;
}
