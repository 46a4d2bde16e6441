/*
 * Checks that PasswordHasher.hash returns the lower-case, zero-padded 32-digit hex MD5 of a
 * string's UTF-8 bytes, compared against a digest built with MessageDigest.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;

public class PasswordHasherTest {

    @Test
    public void hashIsLowerHexMd5AsTheRewardSignatureCheckExpects() throws Exception {
        // GameRewardsPagination.verifySignature hashes appSecret + timestamp + "typeId%3Dvalue" pairs.
        String text = "secret" + "1700000000" + "1%3D100%262%3D5";
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger with sign 1 reads the digest as positive, and %032x restores the leading
        // zeros its hex form drops.
        String expected = String.format("%032x", new BigInteger(1, digest));
        assertEquals(expected, PasswordHasher.hash(text));
        // A digest with leading zero bytes keeps its full 32 digits (known value of MD5("jk8ssl")).
        assertEquals("0060e5f927882db9a0cd112a6d12f20b", PasswordHasher.hash("jk8ssl"));
    }
}
