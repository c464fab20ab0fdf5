/*
 * Lombok holder for a last-click result: a Boolean flag, a ClickEntity and device info.
 */
package com.fennolor.keel.bi.advtracking.model;

import com.fennolor.keel.bi.advtracking.db.mongo.entity.ClickEntity;
import lombok.Data;

@Data
public class LastClickInfo {
    private Boolean hasClick;
    private ClickEntity clickEntity;
    private String attributionDeviceInfo;

}
