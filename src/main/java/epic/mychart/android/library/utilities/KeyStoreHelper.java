/*
 * Creates AES keys in the Android key store for both encryption and decryption, using CBC mode
 * with PKCS7 padding, the same cipher settings as the encrypted string storage. generateKey keeps
 * any key already present under the alias. createBiometricKey always replaces the key and always
 * requires user authentication.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/**
 * Creates the keys in the Android key store that protect the stored login tokens.
 */
public final class KeyStoreHelper {

    private static final String KEY_STORE = "AndroidKeyStore";

    private KeyStoreHelper() {
    }

    /**
     * A fixed prefix followed by the organization ID; a null ID becomes the text null through
     * string concatenation.
     */
    public static String getBiometricAlias(String orgId) {
        return "MyChart_BiometricKey_" + orgId;
    }

    /**
     * Creates an AES key under the alias unless one exists.
     *
     * @param requireUserAuthentication true if the key may be used only after the user authenticates
     */
    public static void generateKey(String alias, boolean requireUserAuthentication, Context context) throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        // An existing key is kept as it is, so requireUserAuthentication applies only when the key
        // is first created.
        if (keyStore.containsAlias(alias)) {
            return;
        }
        createKey(alias, requireUserAuthentication);
    }

    /**
     * Creates a new AES key for biometric login under the alias, replacing any existing one.
     */
    public static void createBiometricKey(String alias, boolean invalidatedByBiometricEnrollment) throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        // Deleting first lets the new settings take effect under the same alias. Anything
        // encrypted with the old key can no longer be decrypted.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // With invalidatedByBiometricEnrollment true, enrolling a new biometric makes this key
        // permanently unusable.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
                .build());
        generator.generateKey();
    }

    private static void createKey(String alias, boolean requireUserAuthentication) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(requireUserAuthentication)
                .build());
        generator.generateKey();
    }
}
