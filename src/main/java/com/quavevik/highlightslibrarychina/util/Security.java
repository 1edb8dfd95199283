package com.quavevik.highlightslibrarychina.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS5 padding and a zero IV. The 16-character key's UTF-8 bytes are the
 * AES key; the cipher text travels as Base64 text (form fields, SharedPreferences).
 */
public class Security {

    /**
     * Returns the Base64 text (no line breaks) of the encrypted UTF-8 bytes, or null when the
     * cipher fails (e.g. a key that is not 16 bytes).
     */
    public static String encrypt(String input, String key) {
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt. Line breaks in the Base64 text (the reply lines joined with "\n") are
     * ignored.
     */
    public static String decrypt(String input, String key) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(input)), StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
