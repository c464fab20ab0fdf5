/*
 * Picks the identifier used for ad attribution on each platform by walking a priority list and
 * skipping all-zero placeholder values. Turns raw identifiers into MD5 cache keys, and builds an
 * MD5 key from IP plus the device model and system parsed from the user agent. Every method is
 * static and keeps no state.
 */
package com.fennolor.keel.bi.advtracking.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class DeviceInfoUtil {

    /**
     * Placeholder values that the getters below treat as "no identifier", the same as an empty
     * string.
     */
    public static final String IOS_UNKNOWN_IDFA = "00000000-0000-0000-0000-000000000000";

    public static final String IOS_UNKNOWN_IDFV = "00000000-0000-0000-0000-000000000000";

    public static final String IOS_UNKNOWN_IDFA_MD5 = "9f89c84a559f573636a47ff8daed0d33";

    public static final String ANDROID_UNKNOWN_OAID = "00000000-0000-0000-0000-000000000000";

    public static final String ANDROID_UNKNOWN_ANDROIDID = "0000000000000000";

    public static final String ANDROID_UNKNOWN_OAID_MD5 = "9f89c84a559f573636a47ff8daed0d33";

    /**
     * 获取iOS广告设备标识
     * @param idfa idfa不为空且不为全0
     * @param idfv idfv不为空
     * @param deviceId
     * @return
     */
    public static String getIOSAdid(String idfa, String idfv, String deviceId) {
        // Priority is a real IDFA, then IDFV, then deviceId. The IDFV is given an IFV_ prefix so
        // its origin stays visible in the returned value. deviceId is returned unchecked and may
        // be null.
        if (StringUtils.hasText(idfa) && !IOS_UNKNOWN_IDFA.equals(idfa)){
            return idfa;
        }else if (StringUtils.hasText(idfv)){
            return "IFV_" + idfv;
        }else {
            return deviceId;
        }
    }

    /**
     * 获取Android广告设备标识
     * @param imei
     * @param oaid oaid不为空且不为全0
     * @param androidid androidid不为空且不为全0
     * @param deviceId
     * @return
     */
    public static String getAndroidAdid(String imei, String oaid, String androidid, String deviceId) {
        // IMEI wins whenever it has text, with no placeholder check. After it come OAID and
        // Android ID, each skipped when it is all zeros, and finally deviceId.
        if (StringUtils.hasText(imei)){
            return imei;
        } else if (StringUtils.hasText(oaid) && !ANDROID_UNKNOWN_OAID.equals(oaid)) {
            return oaid;
        }else if (StringUtils.hasText(androidid) && !ANDROID_UNKNOWN_ANDROIDID.equals(androidid)) {
            return androidid;
        }else {
            return deviceId;
        }
    }

    /**
     * 获取鸿蒙广告设备标识
     * @param oaid
     * @param deviceId
     * @return
     */
    public static String getHarmonyAdid(String oaid, String deviceId) {
        // Harmony uses only OAID, checked against the same placeholder as Android, before falling
        // back to deviceId.
        if (StringUtils.hasText(oaid) && !ANDROID_UNKNOWN_OAID.equals(oaid)) {
            return oaid;
        } else {
            return deviceId;
        }
    }


    /**
     * Two keys, one hashing the raw IMEI and one the lower-cased IMEI, so lookups match either
     * stored case. A lower-case IMEI yields two equal entries. A null IMEI fails at toLowerCase.
     */
    public static List<String> imeiCacheKeyTransformer(String imei) {
        List<String> imeiList = new ArrayList<>();
        imeiList.add(Util.md5(imei));
        imeiList.add(Util.md5(imei.toLowerCase()));
        return imeiList;
    }

    /**
     * Returns a one-element list so that every transformer shares the List return type.
     */
    public static List<String> oaidCacheKeyTransformer(String oaid) {
        List<String> oaidList = new ArrayList<>();
        oaidList.add(Util.md5(oaid));
        return oaidList;
    }

    public static List<String> androidIdCacheKeyTransformer(String androidId) {
        List<String> androidIdList = new ArrayList<>();
        androidIdList.add(Util.md5(androidId));
        return androidIdList;
    }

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

    /**
     * 组装IP+UA，用于IP级归因
     */
    public static String getIpUa(String ip, String ua) {
        // Reducing the user agent to device model and system means the same device on the same IP
        // maps to one key, even when other parts of the string differ. The key is md5(ip + "_" +
        // modelSystem).
        String deviceModelSystem = UserAgentUtil.parseDeviceModelAndSystem(ua);
        return Util.md5(ip + "_" + deviceModelSystem);
    }


    /**
     * Prints IP+UA keys for sample Android, iOS and OpenHarmony user agents.
     */
    public static void main(String[] args) {

        System.out.println(getIpUa("10.236.12.50", "Mozilla/5.0 (Linux; Android 13; PJU110 Build/TP1A.220905.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/114.0.5735.335 Mobile Safari/537.36"));

        System.out.println(getIpUa("203.0.113.36", "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"));
        System.out.println(getIpUa("203.0.113.36", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"));

        System.out.println(getIpUa("10.236.69.85", "Mozilla/5.0 (Phone; OpenHarmony 5.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36  ArkWeb/4.1.6.1 Mobile HuaweiBrowser/5.0.2.209"));


    }

}
