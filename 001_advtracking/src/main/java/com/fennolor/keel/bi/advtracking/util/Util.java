/*
 * Stateless static helpers for hashing, id text, splitting and joining strings, AES encryption and
 * rewriting Tencent click fields. The two AES helpers share one private routine and differ only in
 * the cipher transformation and how the input is padded. The Tencent parser mutates the DTO it is
 * given and returns that same object.
 */
package com.fennolor.keel.bi.advtracking.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.keel.bi.advtracking.constant.enumeration.TencentV3ComponentType;
import com.fennolor.keel.bi.advtracking.model.TencentV3CreativeComponent;
import com.fennolor.keel.bi.advtracking.web.dto.ClickImpressionDTO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通用工具类
 */
public class Util {

    public static String generateUUIDWithoutHyphen() {
        // A UUID's text form is 36 characters with four hyphens; removing them leaves 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes.
     */
    public static String md5(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps a leading zero and prints a negative byte as its unsigned value, e.g.
                // -1 becomes ff, so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Catches both a missing MD5 algorithm and the NullPointerException from null content,
            // and rethrows either one unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits on the separator, keeping empty and trailing fields: "a||b|" gives [a, "", b, ""].
     */
    public static List<String> splitString(String content, char separator) {
        // A plain character scan, so unlike String.split no regex is involved and trailing empty
        // fields are not dropped.
        List<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == separator) {
                fields.add(content.substring(start, i));
                start = i + 1;
            }
        }
        // The last field is added after the loop, so an empty string yields [""] and n separators
        // always yield n + 1 fields.
        fields.add(content.substring(start));
        return fields;
    }

    /**
     * The BI channel id, platform_channel_subChan, as project_channel.bi_channel_id holds it.
     */
    public static String getBiChannel(String platform, String channel, String subChan) {
        // Plain concatenation, e.g. ios, toutiao, 01 gives ios_toutiao_01; a null part appears as
        // the text null.
        return platform + "_" + channel + "_" + subChan;
    }

    /**
     * AES/ECB/PKCS5Padding, Base64 encoded.
     */
    public static String getAesPKCS5Padding(String data, String key) throws Exception {
        return aes("AES/ECB/PKCS5Padding", data.getBytes(StandardCharsets.UTF_8), key);
    }

    /**
     * AES/ECB/NoPadding over the data zero-padded to the block size, Base64 encoded.
     */
    public static String getAesNOPadding(String data, String key) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // (length + 15) / 16 * 16 rounds up to the next multiple of 16: 20 bytes become 32 with 12
        // zero bytes added, 16 stays 16 and empty input stays 0.
        return aes("AES/ECB/NoPadding", Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16), key);
    }

    private static String aes(String transformation, byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The key's UTF-8 bytes are used directly, so the key must encode to a valid AES key
        // length such as 16 bytes, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    /**
     * Tencent's ad id now comes as creative_id: it moves to adgroup_id (and the name likewise), and creative_id
     * becomes the creative component's id from creative_components_info: the video, else the image list, else
     * the image.
     */
    public static ClickImpressionDTO tencentClickComponentParser(ClickImpressionDTO clickImpressionDTO) {
        // The ad fields are moved and the creative fields cleared first, so when no component
        // matches, creative_id ends as an empty string.
        clickImpressionDTO.setAdgroup_id(clickImpressionDTO.getCreative_id());
        clickImpressionDTO.setAdgroup_name(clickImpressionDTO.getCreative_name());
        clickImpressionDTO.setCreative_id("");
        clickImpressionDTO.setCreative_name("");
        List<TencentV3CreativeComponent> components = JsonUtil.jsonToObject(clickImpressionDTO.getCreative_components_info(), new TypeReference<List<TencentV3CreativeComponent>>() {});
        // A null parse result returns with the adgroup fields already moved and creative_id empty.
        if (components == null) {
            return clickImpressionDTO;
        }
        // Types are tried in priority order, and the first type that has a match wins. Within one
        // type the inner loop keeps overwriting, so the last match wins: [IMAGE 5, VIDEO 9, VIDEO
        // 11] gives "11".
        for (TencentV3ComponentType type : new TencentV3ComponentType[]{TencentV3ComponentType.VIDEO, TencentV3ComponentType.IMAGE_LIST, TencentV3ComponentType.IMAGE}) {
            Long componentId = null;
            for (TencentV3CreativeComponent component : components) {
                if (type.getValue().equals(component.getType())) {
                    componentId = component.getId();
                }
            }
            if (componentId != null) {
                clickImpressionDTO.setCreative_id(componentId.toString());
                break;
            }
        }
        return clickImpressionDTO;
    }
}
