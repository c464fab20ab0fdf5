/*
 * Carries a single deviceUniqueId; Lombok's @Data generates its accessors.
 */
package com.fennolor.keel.bi.advtracking.web.dto;

import lombok.Data;

@Data
public class UniqueDeviceResultDTO {

    private String deviceUniqueId;
}
