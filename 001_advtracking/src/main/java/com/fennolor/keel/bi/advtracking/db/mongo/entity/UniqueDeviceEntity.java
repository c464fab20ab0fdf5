/*
 * Device document with its identifiers; Lombok @Data generates getters, setters, equals, hashCode
 * and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

/**
 * 真实用户设备信息
 */
@Data
public class UniqueDeviceEntity {

    private String id;

    private String deviceId;

    private String imei;

    private String androidid;

    private String gaid;

    private String dci;
}
