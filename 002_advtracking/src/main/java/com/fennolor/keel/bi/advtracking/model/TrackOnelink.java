/*
 * Plain data holder for one tracking task and its media platform, with separate app keys and task
 * ids for iOS, Android and HarmonyOS; Lombok generates the accessors, equals, hashCode and
 * toString.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so fields can be set in one expression.
 */
@Data
@Accessors(chain = true)
public class TrackOnelink {

    private Long trackId;

    private String trackName;

    private String mediaPlatformCode;

    private String mediaPlatformName;

    /**
     * ios应用key
     */
    private String iosAppKey;

    /**
     * 安卓应用key
     */
    private String androidAppKey;

    /**
     * 鸿蒙应用key
     */
    private String harmonyAppKey;

    /**
     * ios任务id
     */
    private Long iosTrackId;

    /**
     * 安卓任务id
     */
    private Long androidTrackId;

    /**
     * 鸿蒙任务id
     */
    private Long harmonyTrackId;
}
