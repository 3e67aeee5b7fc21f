package com.prinevia.zdetection.apisecurity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older cipher for stored threat forensics, kept to read values written before DesStringCipher:
 * AES-128-CBC with an HMAC-SHA256 over the IV and the ciphertext, both keys derived from a password
 * and a salt with PBKDF2.
 */
public class KeyedCipher {

    /**
     * These rounds must match the ones the stored values were written with, or the MAC check
     * fails.
     */
    private static final int ITERATIONS = 10000;
    private static final int AES_KEY_BYTES = 16;
    private static final int HMAC_KEY_BYTES = 32;

    /**
     * The AES key and the HMAC key.
     */
    public static class CipherKey {
        final SecretKeySpec confidentialityKey;
        final SecretKeySpec integrityKey;

        CipherKey(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    /**
     * A stored value: "iv:mac:ciphertext", each part Base64. Anything else is refused with an
     * IllegalArgumentException.
     */
    public static class CipherText {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        public CipherText(String ivMacCipherText) {
            // Base64 has no ':', so a valid value splits into exactly three parts. split drops
            // trailing empty strings, so "a:b:" gives two and is refused.
            String[] parts = ivMacCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }
    }

    /**
     * PBKDF2-HMAC-SHA1 over the password and the Base64-decoded salt, 10000 rounds, gives 48
     * bytes: the first 16 are the AES key, the other 32 the HMAC key.
     */
    public static CipherKey deriveKey(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt arrives as Base64. The key length in bits is (16 + 32) * 8 = 384, which is 48
        // bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP),
                ITERATIONS, (AES_KEY_BYTES + HMAC_KEY_BYTES) * 8);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new CipherKey(
                new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, AES_KEY_BYTES), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(keyBytes, AES_KEY_BYTES, AES_KEY_BYTES + HMAC_KEY_BYTES), "HmacSHA256"));
    }

    /**
     * Checks the MAC before decrypting, and refuses a value whose MAC does not match.
     */
    public static String decrypt(CipherText text, CipherKey key) throws UnsupportedEncodingException, GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(key.integrityKey);
        hmac.update(text.iv);
        // The MAC covers the iv, then the ciphertext, so a changed iv fails too. isEqual takes the
        // same time wherever the bytes differ.
        if (!MessageDigest.isEqual(hmac.doFinal(text.cipherText), text.mac)) {
            throw new GeneralSecurityException("MAC does not match");
        }
        // Decryption runs only after the MAC has matched.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key.confidentialityKey, new IvParameterSpec(text.iv));
        return new String(cipher.doFinal(text.cipherText), "UTF-8");
    }
}
