/*
 * Both digests pass through one helper that prints the digest as a zero-padded hex number of fixed
 * width.
 */
package com.solberix.helpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes sent to the server in place of a value: lowercase hex digests of its UTF-8 bytes.
 */
public class EncryptionHelper {

    public static String encodeIntoMD5(String text) throws NoSuchAlgorithmException {
        return hex("MD5", text, 32);
    }

    public static String encodeIntoShaOne(String text) throws NoSuchAlgorithmException {
        return hex("SHA-1", text, 40);
    }

    private static String hex(String algorithm, String text, int length) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number positive, and the fixed width restores leading zero digits.
        // For example, an MD5 digest whose first byte is 0x0a gives a 31-digit number, which is
        // printed as 32 digits with a leading 0.
        return String.format("%0" + length + "x", new BigInteger(1, digest));
    }
}
