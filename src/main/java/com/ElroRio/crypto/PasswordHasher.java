/*
 * Encodes the password as UTF-8, hashes it with MD5 and renders the 16 digest bytes as 32 hex
 * characters. A null password throws NullPointerException.
 */
package com.ElroRio.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password hash kept in UserProfile.extra and sent to the server: lower-case hex MD5.
 */
public class PasswordHasher {

    public static String hash(String password) {
        try {
            // MD5 and UTF-8 are always present on the Java platform, so the checked exceptions are
            // rethrown unchecked rather than declared.
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes the byte unsigned before formatting; for example, byte -1 becomes
                // 255, written "ff", and byte 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
