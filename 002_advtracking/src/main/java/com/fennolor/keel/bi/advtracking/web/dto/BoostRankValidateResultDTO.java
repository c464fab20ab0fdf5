/*
 * Result record pairing a device idfa with its install flag.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString.
 */
@Data
public class BoostRankValidateResultDTO {

    private String idfa;

    /**
     * 0：未安装 1：已安装
     */
    private Integer installed;

}
