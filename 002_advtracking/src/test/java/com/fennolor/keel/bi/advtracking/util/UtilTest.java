/*
 * Unit checks of Util's string helpers and of the Tencent click component parser, with no Spring
 * context.
 */
package com.fennolor.keel.bi.advtracking.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void splitKeepsEmptyAndTrailingFieldsAndMd5MatchesTheKnownIdfaHash() {
        // Unlike String.split, the empty field in the middle and the trailing empty field are both
        // kept: "a||b|" gives four items.
        assertEquals(Arrays.asList("a", "", "b", ""), Util.splitString("a||b|", '|'));
        assertEquals(DeviceInfoUtil.IOS_UNKNOWN_IDFA_MD5, Util.md5(DeviceInfoUtil.IOS_UNKNOWN_IDFA));
    }

    @Test
    void tencentComponentsMoveTheAdIdToAdgroupAndPreferTheVideo() {
        ClickImpressionDTO click = new ClickImpressionDTO();
        click.setCreative_id("42");
        // The video component is listed second, after an image, yet its id 2 wins, while the
        // original creative id 42 moves to adgroup_id.
        click.setCreative_components_info("[{\"type\":\"IMAGE\",\"id\":1},{\"type\":\"VIDEO\",\"id\":2},{\"type\":\"IMAGE_LIST\",\"id\":3}]");
        Util.tencentClickComponentParser(click);
        assertEquals("42", click.getAdgroup_id());
        assertEquals("2", click.getCreative_id());
    }
}
