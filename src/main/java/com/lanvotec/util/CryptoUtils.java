/*
 * Encrypts and decrypts strings with one fixed scheme, so text from encrypt is recovered only by
 * decrypt with the same key string.
 */
package com.lanvotec.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of stored text: AES (ECB, PKCS5 padding) with the MD5 of the key string as
 * the 128-bit key, the cipher text carried as Base64.
 */
public class CryptoUtils {

    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        // Base64.DEFAULT decoding also accepts line-wrapped input, while encrypt writes NO_WRAP
        // output. With a wrong key, doFinal usually throws on the padding check, and the exception
        // reaches the caller.
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // MD5 always yields 16 bytes, exactly an AES-128 key length, so a key string of any length
        // gives a valid key.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
    }
}
