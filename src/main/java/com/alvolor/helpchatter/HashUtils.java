/*
 * Signs request parameters with HMAC-SHA256 using a shared key. The parameters are sorted by key
 * and joined as key=value pairs, and the MAC is returned as lower-case hex.
 */
package com.alvolor.helpchatter;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Request signature: HMAC-SHA256 (lower-case hex) of "k1=v1&k2=v2…" over the parameters in key order. */
public final class HashUtils {
    private HashUtils() {}

    public static String createHash(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // TreeMap puts the keys in ascending natural order, so {b=2, a=1} is signed as "a=1&b=2"
        // whatever order the caller's map has. A null value is written as an empty string.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // For a Byte, %02x gives two unsigned digits, so byte -1 becomes "ff". A 32-byte
                // MAC becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Turns a missing algorithm or a bad key into an unchecked exception, so callers do
            // not have to catch.
            throw new IllegalStateException(e);
        }
    }
}
