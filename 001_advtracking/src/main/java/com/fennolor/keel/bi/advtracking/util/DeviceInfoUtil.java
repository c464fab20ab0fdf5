/*
 * Picks one advertising lookup id per device platform from candidate identifiers, in a fixed order
 * of priority. It skips blank values and the all-zero placeholder constants, and falls back to
 * deviceId when no candidate qualifies. It also builds lists of cache keys for each identifier
 * type, each key hashed with Util.md5. An IP plus user-agent fingerprint reduces the UA through
 * UserAgentUtil before hashing.
 */
package com.fennolor.keel.bi.advtracking.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 设备信息工具类
 *
 */
public class DeviceInfoUtil {

    /**
     * Placeholders are matched with exact equals, so only this exact text is treated as unknown.
     */
    public static final String IOS_UNKNOWN_IDFA = "00000000-0000-0000-0000-000000000000";
    public static final String IOS_UNKNOWN_IDFV = "00000000-0000-0000-0000-000000000000";
    public static final String IOS_UNKNOWN_IDFA_MD5 = "9f89c84a559f573636a47ff8daed0d33";

    public static final String ANDROID_UNKNOWN_OAID = "00000000-0000-0000-0000-000000000000";
    public static final String ANDROID_UNKNOWN_GAID = "00000000-0000-0000-0000-000000000000";
    public static final String ANDROID_UNKNOWN_ANDROIDID = "0000000000000000";
    public static final String ANDROID_UNKNOWN_OAID_MD5 = "9f89c84a559f573636a47ff8daed0d33";

    /**
     * 为ios设备生成广告查询id，先取idfa，如果idfa无效，替换为IFV_[idfv]，如果idfv无效，为deviceId
     *
     * @param idfa
     * @param idfv
     * @param deviceId
     * @return
     */
    public static String getIOSAdid(String idfa, String idfv, String deviceId) {
        // hasText is false for null, empty and whitespace-only strings, so any of these moves on
        // to the idfv check.
        if (StringUtils.hasText(idfa) && !IOS_UNKNOWN_IDFA.equals(idfa)) {
            return idfa;
        }

        // Like idfa, an all-zero idfv (IOS_UNKNOWN_IDFV) is treated as invalid and falls back to
        // deviceId. The "IFV_" prefix keeps these ids apart from real idfa values.
        return StringUtils.hasText(idfv) && !IOS_UNKNOWN_IDFV.equals(idfv) ? "IFV_" + idfv : deviceId;
    }

    /**
     * 为android设备生成广告查询id，依次取imei、oaid、androidid，均无效时使用设备唯一id
     *
     * @param imei
     * @param oaid
     * @param androidid android中获取的
     * @param deviceId  设备唯一id
     * @return
     */
    public static String getAndroidAdid(String imei, String oaid, String androidid, String deviceId) {
        // imei has no placeholder check, so any non-blank imei wins, even one made of zeros.
        if (StringUtils.hasText(imei)) {
            return imei;
        }

        if (StringUtils.hasText(oaid) && !ANDROID_UNKNOWN_OAID.equals(oaid)) {
            return oaid;
        }

        if (StringUtils.hasText(androidid) && !ANDROID_UNKNOWN_ANDROIDID.equals(androidid)) {
            return androidid;
        }

        // deviceId is returned unchecked and may itself be null or blank.
        return deviceId;
    }

    /**
     * openHarmony取oaid，如果oaid为空或为 ANDROID_UNKNOWN_OAID 无效值，则使用设备唯一id deviceId
     *
     * @param oaid
     * @param deviceId
     * @return
     */
    public static String getHarmonyAdid(String oaid, String deviceId) {
        // Uses the same oaid rule as getAndroidAdid, but without the imei and androidid steps.
        if (StringUtils.hasText(oaid) && !ANDROID_UNKNOWN_OAID.equals(oaid)) {
            return oaid;
        }
        return deviceId;
    }

    /**
     * 给定imei的缓存键列表：imei原值及其小写形式的md5
     */
    public static List<String> imeiCacheKeyTransformer(String imei) {
        List<String> cacheKeyList = new ArrayList<>();
        // The imei must not be null, because toLowerCase is called on it. Both entries are hashes,
        // and they are equal when the imei has no uppercase letters.
        cacheKeyList.add(Util.md5(imei));
        cacheKeyList.add(Util.md5(imei.toLowerCase()));
        return cacheKeyList;
    }

    /**
     * 给定oaid的缓存键列表
     *
     * @param oaid Android广告标识符
     * @return 缓存键列表
     */
    public static List<String> oaidCacheKeyTransformer(String oaid) {
        List<String> oaidList = new ArrayList<>();
        // Returns a one-element list holding the hash, in the same list shape as the imei keys.
        oaidList.add(Util.md5(oaid));
        return oaidList;
    }

    public static List<String> androidIdCacheKeyTransformer(String androidId) {
        List<String> androidIdList = new ArrayList<>();
        androidIdList.add(Util.md5(androidId));
        return androidIdList;
    }

    /**
     * 给定idfa的缓存键列表
     *
     * @param idfa iOS广告标识符
     * @return 缓存键列表
     */
    public static List<String> idfaCacheKeyTransformer(String idfa) {
        List<String> idfaList = new ArrayList<>();
        idfaList.add(Util.md5(idfa));
        return idfaList;
    }

    public static List<String> caid1CacheKeyTransformer(String caid1) {
        List<String> caidList = new ArrayList<>();
        caidList.add(Util.md5(caid1));
        return caidList;
    }

    public static List<String> caid2CacheKeyTransformer(String caid2) {
        List<String> caidList = new ArrayList<>();
        caidList.add(Util.md5(caid2));
        return caidList;
    }

    public static String getIpUa(String ip,String ua){
        String deviceModelSystem = UserAgentUtil.parseDeviceModelAndSystem(ua);
        // Two requests get the same key when the IP matches and the UA reduces to the same device
        // model and system text, even if the full UA strings differ.
        return Util.md5(ip + "_" + deviceModelSystem);
    }

    /**
     * Prints fingerprints for sample IP and user-agent pairs.
     */
    public static void main(String[] args) {
        System.out.println(getIpUa("10.236.12.50", "Mozilla/5.0 (Linux; Android 13; PJU110 Build/TP1A.220905.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/114.0.5735.335 Mobile Safari/537.36"));
        System.out.println(getIpUa("203.0.113.36", "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"));
        System.out.println(getIpUa("203.0.113.36", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"));
        System.out.println(getIpUa("10.236.69.85", "Mozilla/5.0 (Phone; OpenHarmony 5.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36  ArkWeb/4.1.6.1 Mobile HuaweiBrowser/5.0.2.209"));
    }
}
