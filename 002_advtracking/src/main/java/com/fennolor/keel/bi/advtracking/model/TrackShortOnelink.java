/*
 * Plain data holder for one tracking link: its id and name, per-platform link ids and short codes
 * for iOS, Android and Harmony, and its media platform. Lombok generates accessors, equals,
 * hashCode and toString, and the setters return this, so calls can be chained.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TrackShortOnelink {
    /** 是否开启OneLink */
    private Boolean onelinkType;

    /** 投放链接Id */
    private Long trackId;

    /** 投放链接名称 */
    private String trackName;

    /** ios投放链接 */
    private String iosTrackId;

    /** android投放链接 */
    private String androidTrackId;

    /** 鸿蒙链接Id */
    private String harmonyTrackId;

    /** ios广告短code */
    private String iosTrackShortCode;

    /** android广告短code */
    private String androidTrackShortCode;

    /** 鸿蒙广告短code */
    private String harmonyTrackShortCode;

    /** 媒体平台code */
    private String mediaPlatformCode;

    /** 媒体平台名称 */
    private String mediaPlatformName;

}
