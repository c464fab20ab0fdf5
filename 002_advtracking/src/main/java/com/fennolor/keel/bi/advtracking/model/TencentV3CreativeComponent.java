/*
 * One creative component entry: a type string and a numeric Long id.
 */
package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * 腾讯广告创意组件信息（creative_components_info 中的一项）
 */
@Data
public class TencentV3CreativeComponent {
    private String type;
    private Long id;
}
