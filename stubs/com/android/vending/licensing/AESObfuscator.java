/*
 * Stand-in for the licence library's AESObfuscator. It really encrypts: AES/CBC/PKCS5Padding
 * with a key derived (PBKDF2WithHmacSHA1) from the salt, the application id and the device id,
 * and a fixed IV; the result is base64. The plaintext starts with a header, so text that was
 * made with another key, or is no such text at all, fails with ValidationException.
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

    private static final String HEADER = "obfuscated|";
    private static final byte[] IV = {
            23, -87, 4, 112, -45, 61, 9, -128, 77, 30, -6, 90, 18, -71, 55, 102 };

    private final SecretKey key;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original) {
        try {
            byte[] plain = (HEADER + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated) throws ValidationException {
        String plain;
        try {
            byte[] data = Base64.decode(obfuscated, Base64.DEFAULT);
            plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        } catch (GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
        if (!plain.startsWith(HEADER)) {
            throw new ValidationException("Header not found: " + obfuscated);
        }
        return plain.substring(HEADER.length());
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(IV));
        return cipher;
    }
}
