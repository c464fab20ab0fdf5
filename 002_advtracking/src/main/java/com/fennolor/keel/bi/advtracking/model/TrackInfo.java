/*
 * Holds one tracking link's settings as a plain data holder; Lombok generates accessors, equals,
 * hashCode and toString, and its chained setters return the object, so values can be filled in one
 * expression.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 追踪链接相关信息
 */
@Data
@Accessors(chain = true)
public class TrackInfo {

    private Long trackId;
    private String trackName;
    /**
     * Flags and windows use boxed types, so each can be null; unboxing a null one into a primitive
     * throws NullPointerException.
     */
    private Boolean booking;
    private String trackType;
    private String mediaPlatformCode;
    private String mediaPlatformName;
    private String mediaPlatformCategory;
    private String secretKey;
    private Integer source;
    private String mediaAppKey;
    private String cpaIosChannelName;
    private String appKey;
    private Boolean uploadConversion;
    private Boolean payCallbackRatioState;
    private Boolean fakePayCallbackState;
    private Boolean firstAttributionUploadConversionForPay;
    private Boolean uploadConversionForPay;
    private Integer lessPaymentNoUploadState;
    private Integer reattributionUploadConversionForPayWindow;
    private Integer retargetingUploadConversionForPayWindow;
    private Boolean retargetingAttributionState;
    private Boolean reattributionConditionedUpload;

    private Long conversionId;

    private String jumpLink;
    private String pcJumpLink;

}
