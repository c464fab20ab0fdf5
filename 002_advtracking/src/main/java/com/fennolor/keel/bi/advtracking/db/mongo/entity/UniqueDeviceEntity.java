/*
 * Groups a set of device identifiers under an id and a deviceId, with Lombok @Data generating the
 * accessors, equals, hashCode and toString.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

@Data
public class UniqueDeviceEntity {

    private String id;

    private String deviceId;

    private String imei;

    private String androidid;

    private String oaid;

    private String dci;

    private String idfa;

    private String idfv;

    private String caid1;

    private String caid2;


}
