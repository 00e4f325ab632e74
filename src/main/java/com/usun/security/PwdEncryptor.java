/*
 * Hashes a password with SHA-256 over its UTF-8 bytes and returns the digest as 64 lower-case hex
 * characters, so the same password always gives the same result.
 */
package com.usun.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way password encryption: the SHA-256 digest of the UTF-8 password as 64 lower-case hex
 * characters.
 */
public class PwdEncryptor {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] encyptBySubClass(char[] password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                // The high nibble comes first; the mask drops the sign extension of the shift,
                // e.g. byte -93 (0xA3) gives 'a' then '3'.
                hex[2 * i] = DIGITS[(d[i] >> 4) & 15];
                hex[2 * i + 1] = DIGITS[d[i] & 15];
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
