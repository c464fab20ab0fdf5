package com.fennolor.keel.bi.advtracking.db.mongo.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * CPA iOS 渠道点击; the fields are ClickEntity's, so the click reads back as a ClickEntity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CpaIOSClickEntity extends ClickEntity {
}
