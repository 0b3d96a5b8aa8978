/*
 * Signs a timestamp with HMAC-SHA256 under an app secret and returns the 32-byte digest as 64
 * lower-case hex characters.
 */
package com.brareno.core.internal.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
    private EncryptUtil() {}

    /**
     * The fp header: HMAC-SHA256 of the timestamp under the app secret, in lower-case hex.
     */
    public static String generateTimestampHash(long ts, String appSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // The timestamp is signed as its decimal text, so 1500 is signed as the four UTF-8
            // bytes of "1500".
            for (byte b : mac.doFinal(Long.toString(ts).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, a null secret included, comes out as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
