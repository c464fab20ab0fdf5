/*
 * Plain data holder summarising one tracking task: its project, media platform, keys, conversion
 * settings, and jump links for mobile and PC.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TrackShortInfo {

    private Long trackId;

    private String trackName;

    private Integer projectId;

    /**
     * Boxed Boolean, so it may be null, and Lombok names its getter getBooking.
     */
    private Boolean booking;

    private String mediaPlatformCode;

    private String mediaPlatformName;
    private String secretKey;
    private String appKey;

    private Boolean uploadConversion;

    private Long conversionId;

    private String jumpLink;

    private String pcJumpLink;
}
