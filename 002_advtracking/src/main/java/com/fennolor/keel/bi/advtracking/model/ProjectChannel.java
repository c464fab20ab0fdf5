/*
 * Attribution settings of one channel; every field is a String except installWindow, a boxed
 * Integer that may be null.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 联运渠道信息，字段名和类型与 ProjectChannelEntity 一致，由 BeanCopierUtil 拷贝
 */
@Data
public class ProjectChannel {
    private String biChannelId;
    private String attributionType;
    private String mediaPlatformCode;
    private String organicAffiliation;
    private Integer installWindow;
}
