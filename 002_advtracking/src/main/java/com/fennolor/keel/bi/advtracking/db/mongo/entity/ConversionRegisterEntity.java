/*
 * Mongo document whose fields are all Strings, including platform, so platform codes are stored as
 * text.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * 已回传的注册转化, one document per user id.
 */
@Data
public class ConversionRegisterEntity {

    private String id;
    private String appKey;
    private String platform;
    private String deviceId;
    private String userId;
    private String eventLogId;
}
