/*
 * Registers each advertising source or traffic type by a string code and a display label, and
 * resolves an incoming code back to its constant through a map filled when the enum class
 * initializes. SpecialTrackMedia reads the labels of some of these constants to pick out media
 * that get their own callback handling.
 */
package com.fennolor.keel.bi.advtracking.constant.enumeration;

import java.util.HashMap;
import java.util.Map;

public enum MediaEnum {

    ORGANIC("organic", "自然量"),
    UNION_CHANNEL_ORGANIC("unionChannelOrganic", "渠道自然量"),
    BAIDU("baidu", "baidu"),
    TOUTIAO("toutiao", "今日头条"),
    TOUTIAO_PINPAI("toutiao_pinpai", "巨量品牌"),
    TOUTIAO_XGLT("toutiao_xglt", "星广联投"),
    TOUTIAO_DOUYIN_CLOUD("toutiao_douyin_cloud", "抖音云游戏"),
    XINGTU_CONVERT("xingtu_convert", "星图（转化）"),
    XINGTU("xingtu", "星图（非转化）"),
    XINGTU_XGLT("xingtu_xglt", "星图（星广联投）"),
    TAPTAP("taptap", "TapTap"),
    BAIDU_SEARCH("baidu_search", "百度搜索"),
    BAIDU_OCPC("baidu_ocpc", "百度OCPC"),
    BAIDU_OCPX("baidu_ocpx", "百度信息流"),
    MARKETING("marketing", "营销使用"),
    KUAISHOU("kuaishou", "快手"),
    TENCENT("tencent", "广点通"),
    /**
     * Codes mix camelCase and snake_case, such as tencentV3 beside tencent_pinpai, so callers must
     * send them exactly as written.
     */
    TENCENT_V3("tencentV3", "广点通3.0"),
    TENCENT_PINPAI("tencent_pinpai", "腾讯品牌"),
    TENCENT_HUXUAN_VIDEO("tencent_huxuan_video", "视频号互选"),
    TENCENT_HUXUAN_PROMOTION("tencent_huxuan_promotion", "互选推广"),
    BILIBILI("bilibili", "bilibili"),
    WEIBO("weibo", "微博"),
    IQIYI("iqiyi", "爱奇艺"),
    NETEASEMUSIC("neteaseMusic", "网易云音乐"),
    SOUGOU_SEARCH("sougouSearch", "搜狗搜索"),
    UC("uc", "UC"),
    SHENMA_SEARCH("shenma", "神马搜索"),
    ASA("asa", "Apple Search Ads"),
    QIHU_SEARCH("qihuSearch", "360点睛搜索"),
    UBIX("ubix", "UBix"),
    CLJX("cljx", "磁力聚星"),
    ZHIHU("zhihu", "知乎"),
    XHS("xhs", "小红书"),
    XIMALAYA("ximalaya", "喜马拉雅"),
    HUAHUO("huahuo", "花火"),
    NETEASE_YOUDAO("netease_youdao", "网易有道智选"),
    TENCENT_WECHAT_VIDEO("tencent_wechat_video", "腾讯视频号"),
    TOUTIAO_LARK_OFFICE("toutiao_lark_office", "头条企业号"),
    HUAWEI_STORE("huaweiStore", "华为商店"),
    OPPO_STORE("oppoStore", "Oppo商店"),
    HONOR("honor", "荣耀"),
    SIGMOB("sigmob", "Sigmob"),
    CPA_IOS("cpa_ios", "CPA媒体"),
    CPA_YISOU("cpa_yisou", "壹搜网络"),
    CPA_YICHEN("cpa_yichen", "翊宸互娱"),
    CPA_CZCW("cpa_czcw", "沧州畅玩"),
    CPA_WEIMEI("cpa_weimei", "北京唯美"),
    CPA_MAILUO("cpa_mailuo", "脉络时代");

    /**
     * Keyed by code; every code in the list is distinct, so each constant gets its own entry. The
     * field is declared before the static block, so the map exists when the block runs.
     */
    private final static Map<String, MediaEnum> enumMap = new HashMap<>();

    static {
        for (MediaEnum media : MediaEnum.values()) {
            enumMap.put(media.getCode(), media);
        }
    }

    MediaEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    private final String code;
    private final String desc;

    /**
     * Matching is exact and case-sensitive, so getEnumByCode("shenma") returns SHENMA_SEARCH,
     * while "Shenma", a constant name or null returns null.
     */
    public static MediaEnum getEnumByCode(String media){
        return enumMap.get(media);
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
