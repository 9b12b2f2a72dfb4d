package com.melvirex.dragonoverseer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lowercase hex characters, the form SecureVariable's guard and the server's
 * checks expect.
 */
public class Hasher {

    public static String hash(String text) {
        // A digest of its own per call, because SecureVariable hashes from several threads and
        // before StartScreen has set md5Digest.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
