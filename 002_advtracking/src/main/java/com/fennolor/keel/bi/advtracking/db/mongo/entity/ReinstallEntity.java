/*
 * Plain reinstall record bean; Lombok @Data generates accessors, equals, hashCode and toString
 * without validating fields.
 */
package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;

@Data
public class ReinstallEntity {

    private String id;
    private String idfa;
    private String idfv;
    private String caid1;
    private String caid2;
    private String deviceId;
    private String reinstallTime;
    private Integer reinstallTs;
}
