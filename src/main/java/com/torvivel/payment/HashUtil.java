/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the digest as lowercase hex, or null for
 * null or empty input.
 */
package com.torvivel.payment;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtil {

    public static String sha256Hex(String origin) {
        return digestHex(origin, "SHA-256");
    }

    private static String digestHex(String origin, String algorithm) {
        String ret = null;
        // Null or empty input skips hashing, so the result stays null.
        if (!TextUtils.isEmpty(origin)) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                messageDigest.update(origin.getBytes("UTF-8"));
                byte[] data = messageDigest.digest();

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < data.length; ++i) {
                    int tmp = data[i];
                    // Bytes are signed, so adding 256 maps -1 to 255 and gives ff instead of
                    // ffffffff.
                    if (tmp < 0) {
                        tmp += 256;
                    }
                    String str = Integer.toHexString(tmp);
                    // Pad single digits so each byte yields two characters, e.g. 10 becomes 0a.
                    if (str.length() == 1)
                        sb.append('0');
                    sb.append(str);
                }
                ret = sb.toString();
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException ignored) {
            }
        }
        return ret;
    }

}
