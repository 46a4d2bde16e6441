/*
 * Converts strings and bytes to and from URL-safe Base64 using Android's Base64. Strings are
 * encoded from their UTF-8 bytes, and null is returned if that encoding is unavailable.
 */
package com.elmetia.qiniu.android.utils;

import java.io.UnsupportedEncodingException;

public final class UrlSafeBase64 {
	
    public static String encodeString(String data) {
        try {
            return UrlSafeBase64.encodeBytes(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
	public static String encodeBytes(byte[] bytes) {
		// Only URL_SAFE is set, so '-' and '_' replace '+' and '/', while '=' padding and line
		// wrapping are kept.
		return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE);
	}

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.URL_SAFE);
	}
}
