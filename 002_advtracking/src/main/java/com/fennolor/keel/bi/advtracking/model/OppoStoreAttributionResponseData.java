package com.fennolor.keel.bi.advtracking.model;

import lombok.Data;

/**
 * OPPO 应用商店归因查询返回的归因数据，channel 为 "1"（联运）或 "3"（广告）
 */
@Data
public class OppoStoreAttributionResponseData {
    /**
     * Compared as the text "1" or "3", not as numbers.
     */
    private String channel;
    private String adId;
    private String ownerId;
}
