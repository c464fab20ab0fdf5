/*
 * Defines channel attribution for a device activation: look up last-click info and decide
 * attribution timing.
 */
package com.fennolor.keel.bi.advtracking.media;

import com.fennolor.keel.bi.advtracking.log.dto.DeviceactiveDTO;
import com.fennolor.keel.bi.advtracking.model.LastClickInfo;

public interface UnionChannelTrackingProcess {

    LastClickInfo getAttributionInfo(DeviceactiveDTO deviceactiveDTO);
    boolean attributionTiming(DeviceactiveDTO deviceactiveDTO);

}
