/*
 * Encrypts a string with AES under the fixed 16-byte key built inside encrypt and returns the
 * ciphertext as uppercase hex text. Cipher.getInstance("AES") leaves the mode and padding to the
 * provider's defaults.
 */
package com.evletro.beaverbrowser.support;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
    public static String encrypt(String apiKey, String value) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] keybytes = apiKey.getBytes();
        // Placeholder 16-byte AES key
        byte[] keybytes_real = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a,
                0x0b, 0x0c, 0x0d, 0x0e, 0x0f
        };

        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // where that default differs.
        byte[] keyword = value.getBytes();
        SecretKeySpec key = new SecretKeySpec(keybytes_real, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return toHex(cipher.doFinal(keyword));
    }

    private static String toHex(byte[] buf)
    {
        String hexval = "0123456789ABCDEF";

        if (buf == null) {
            return "";

        } else {
            // Writes two characters per byte, high nibble first. Masking after the shift handles
            // negative bytes, so 0xA3 (-93) gives -6 & 0xf = 10, which is 'A', and then 3, which
            // is '3'.
            StringBuffer result = new StringBuffer(2*buf.length);

            for (byte x : buf) {
                result.append(hexval.charAt((x >> 4) & 0xf)).append(hexval.charAt(x & 0xf));
            }

            return result.toString();
        }
    }
}
