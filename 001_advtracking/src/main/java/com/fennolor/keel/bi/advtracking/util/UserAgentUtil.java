/*
 * Extracts device details from browser user-agent strings. parseDeviceModelAndSystem cuts out the
 * first parenthesized section and passes it to parseDeviceModel and parseDeviceSystem, which both
 * query one shared ua_parser Parser. getMobileOperatingSystem instead sorts a raw user agent into
 * a PlatformEnum code using plain substring tests.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fennolor.keel.bi.advtracking.constant.enumeration.PlatformEnum;

import org.springframework.util.StringUtils;

import ua_parser.Device;
import ua_parser.OS;
import ua_parser.Parser;

public class UserAgentUtil {

    /**
     * Built once at class load and shared by every parse call.
     */
    static final Parser uaParser = new ua_parser.Parser();

    final static String DEVICE_INFO_START = "(";
    final static String DEVICE_INFO_END = ")";

    /**
     * Returns "<device family>_<OS string>", or "" with no underscore for blank input. With no ")"
     * the slice runs to the end, and with no "(", or a "(" after the first ")", it starts at 0.
     * Example: "(Windows NT 10.0; Win64; x64)" has "(" at 0 and ")" at 28, giving substring(1,
     * 28), "Windows NT 10.0; Win64; x64".
     */
    public static String parseDeviceModelAndSystem(String userAgent){
        if(!StringUtils.hasText(userAgent)){
            return "";
        }
        int startIndex = userAgent.indexOf(DEVICE_INFO_START);
        int endIndex = userAgent.indexOf(DEVICE_INFO_END);
        if(endIndex == -1){
            endIndex = userAgent.length();
        }
        // Stepping past the "(" keeps the bracket out of the text given to the parser.
        if(startIndex!=-1 && startIndex<=endIndex){
            startIndex++;
        }else{
            startIndex=0;
        }
        String deviceInfo = userAgent.substring(startIndex, endIndex);
        return parseDeviceModel(deviceInfo) +"_" + parseDeviceSystem(deviceInfo);
    }

    /**
     * Null or whitespace-only input returns "" without calling the parser.
     */
    public static String parseDeviceModel(String userAgent){
        if(!StringUtils.hasText(userAgent)){
            return "";
        }
        Device device = uaParser.parseDevice(userAgent);
        return device.family;
    }

    /**
     * Builds "family major" and adds ".minor" and ".patch" only when each has text, so version 10
     * with no minor or patch gives "family 10".
     */
    public static String parseDeviceSystem(String userAgent){
        if(!StringUtils.hasText(userAgent)){
            return "";
        }
        StringBuilder deviceSystem = new StringBuilder();
        OS os = uaParser.parseOS(userAgent);
        deviceSystem.append(os.family).append(" ").append(os.major);
        String osMinor = os.minor;
        if(StringUtils.hasText(osMinor)){
            deviceSystem.append(".").append(osMinor);
        }
        String osPatch = os.patch;
        if(StringUtils.hasText(osPatch)){
            deviceSystem.append(".").append(osPatch);
        }
        return deviceSystem.toString();
    }

    // Maps a user agent to a platform code
    public static Integer getMobileOperatingSystem(String ua) {
        // Null goes straight to UNKNOWN, and an empty string falls through every test to UNKNOWN.
        if(ua == null){
            return PlatformEnum.UNKNOWN.getCode();
        }
         // Tests run in order and the first match wins, so a string holding both "OpenHarmony" and
         // "Android" is HARMONY, and one holding "Android" and "iPhone" is ANDROID. The match is
         // case-sensitive, so only lower-case "windows phone" counts as ANDROID, and "Windows" is
         // left to the PC test.
         if(ua.contains("OpenHarmony") || ua.contains("ArkWeb") ){
            //      Mozilla/5.0 (Phone; OpenHarmony 5.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36  ArkWeb/4.1.6.1 Mobile HuaweiBrowser/5.0.2.209
             return PlatformEnum.HARMONY.getCode();
         }else if(ua.contains("Android") || ua.contains("windows phone")){
            //  Samsung:Mozilla/5.0 (Linux; Android 6.0; SM-G920V Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/74.0.3729.186 Mobile Safari/537.36
            //    Mozilla/5.0 (Linux; U; Android 7.1.1; zh-cn; OPPO R9sm Build/NMF26F)
            // Mozilla/5.0 (Linux; Android 5.1.1; vivo X9i Build/LMY47V; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/51.0.2704.64 Mobile Safari/537.36
            //      Mozilla/5.0 (Linux; U; Android 7.1.1; zh-CN; OPPO R9s Plus Build/N6F26Q) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/57.0.2987.108 UCBrowser/11.6.5.952 Mobile Safari/537.36 AliApp(DingTalk/4.5.11) com.alibaba.android.rimet/10487439 Channel/227200 language/zh-CN
             return PlatformEnum.ANDROID.getCode();
         }else if(ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod") ){
            //Mozilla/5.0 (iPad; CPU OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148
                 return PlatformEnum.IOS.getCode();
         }else if(ua.contains("Windows")||ua.contains("Macintosh")){
             return PlatformEnum.PC.getCode();
        }else{
             return PlatformEnum.UNKNOWN.getCode();
         }
    }

    /**
     * Prints combined and model-only results for four sample strings, including one that is
     * nothing but a parenthesized section.
     */
    public static void main(String[] args) throws Exception{
        String androidUserAgent = "Mozilla/5.0 (Linux; Android 12; Mi 10 Build/SKQ1.211006.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36";
        String shortUserAgent = "(Windows NT 10.0; Win64; x64)";
        String iOSUserAgent = "Mozilla/5.0 (iPad; CPU OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148";
        String harmonyUserAgent = "Mozilla/5.0 (Phone; OpenHarmony 5.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36  ArkWeb/4.1.6.1 Mobile HuaweiBrowser/5.0.2.209";

        long start = System.currentTimeMillis();

        long cost = System.currentTimeMillis() - start;
        System.out.println("111111111======" + cost);

        System.out.println(parseDeviceModelAndSystem(androidUserAgent));
        System.out.println(parseDeviceModelAndSystem(shortUserAgent));
        System.out.println(parseDeviceModelAndSystem(iOSUserAgent));
        System.out.println(parseDeviceModelAndSystem(harmonyUserAgent));

        System.out.println("111111111======" + cost);

        System.out.println(parseDeviceModel(androidUserAgent));

        System.out.println(parseDeviceModel(shortUserAgent));

        System.out.println(parseDeviceModel(iOSUserAgent));

        System.out.println(parseDeviceModel(harmonyUserAgent));

    }
}
