/*
 * Hashes text to a fixed-length string of 32 hex characters; null input returns null.
 */
package com.lanvotec.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SDK's one-way hash: MD5 of the UTF-8 bytes, as 32 lower-case hex digits. Used for passwords
 * sent to the server, request and reward signatures, and cache names.
 */
public class PasswordHasher {

    public static String hash(String text) {
        if (text == null) {
            return null; // a bind without a password (AccountApi.bindAccount) sends none
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Each of the 16 digest bytes becomes two hex digits, so a capacity of 32 avoids any
            // resize.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask removes sign extension. Byte 0xA3 is -93; (-93 >> 4) & 0xf = 10 gives
                // 'a', then -93 & 0xf = 3 gives '3', so the result is "a3".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these branches are treated as
            // impossible and rethrown as unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
