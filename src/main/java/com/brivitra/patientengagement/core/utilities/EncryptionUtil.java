package com.brivitra.patientengagement.core.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper methods for encrypting values the app keeps on the device. The same text and key always give
 * the same result, so an encrypted value can serve as a stored preference key.
 */
public class EncryptionUtil {

    public static final String DEFAULT_KEY = "com.brivitra.patientengagement.storage";

    public static final byte[] defaultKey = keyBytes(DEFAULT_KEY);

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String text, String key) {
        return encryptWithKeyBytes(text, keyBytes(key));
    }

    public static String encryptWithKeyBytes(String text, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptWithDefaultKey(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(defaultKey, "AES"));
        byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP | Base64.URL_SAFE));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] keyBytes(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] aesKey = new byte[16];
            System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
            return aesKey;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
