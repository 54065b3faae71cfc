/*
 * Turns credential strings into one Base64 text blob and back, using a single AES key held in the
 * Android Keystore under a fixed alias. Both public methods get the key through the singleton's
 * secretKey(), so they agree on it as long as that alias entry survives. The byte layout encrypt
 * writes (IV, then ciphertext with the GCM tag appended) is exactly what decrypt slices apart, so
 * the two must change together.
 */
package com.telvalin.client;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts/decrypts the locally stored account credentials with an AES-256-GCM
 * key kept in the "AndroidKeyStore" provider. The key never leaves the Keystore;
 * callers only see the Base64 blob (IV || ciphertext || tag).
 *
 * The key is loaded or generated lazily, on the first [encrypt]/[decrypt] call.
 */
public final class CredentialCrypto {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "vox_credentials_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt assumes the first 12 bytes are the IV, while encrypt stores whatever length getIV()
     * returns, so the two only line up when the cipher produces a 12-byte IV.
     */
    private static final int IV_LEN = 12;
    /**
     * 128 bits is a 16-byte tag on the end of each blob; decrypt must use the same length to
     * verify it.
     */
    private static final int TAG_BITS = 128;
    /**
     * The instance holds no state; it exists only to reach the private secretKey().
     */
    public static final CredentialCrypto INSTANCE = new CredentialCrypto();

    private CredentialCrypto() {}

    /** Encrypt [plaintext]; returns Base64(iv || ciphertext || tag). */
    public static final String encrypt(String plaintext) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A freshly-initialized Keystore GCM cipher generates its own random IV.
        cipher.init(Cipher.ENCRYPT_MODE, INSTANCE.secretKey());
        // The IV is read after init so it can be stored in the blob; without it decrypt could not
        // rebuild the cipher.
        byte[] iv = cipher.getIV();
        byte[] ciphertextAndTag = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // For "hello": 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33 bytes, which Base64
        // turns into 44 characters.
        byte[] blob = new byte[iv.length + ciphertextAndTag.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ciphertextAndTag, 0, blob, iv.length, ciphertextAndTag.length);
        // NO_WRAP keeps the result on one line, and decrypt decodes with the same flag.
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }

    /** Decrypt a Base64(iv || ciphertext || tag) blob. Throws if it was not encrypted with the current key. */
    public static final String decrypt(String blob) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] data = Base64.decode(blob, Base64.NO_WRAP);
        // At least one byte must follow the IV, so a 12-byte blob is rejected here; a blob with a
        // cut-off tag passes this check and fails later in doFinal.
        if (data.length <= IV_LEN) {
            throw new IllegalArgumentException("credential blob too short");
        }
        byte[] iv = Arrays.copyOfRange(data, 0, IV_LEN);
        byte[] body = Arrays.copyOfRange(data, IV_LEN, data.length);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A wrong key, a changed byte or a shortened tag makes doFinal throw instead of returning
        // wrong text.
        cipher.init(Cipher.DECRYPT_MODE, INSTANCE.secretKey(), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Keystore must be loaded before any entry can be read; AndroidKeyStore takes no
        // stream.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        // An entry under the alias that is not a secret key counts as missing, so a key is
        // generated below.
        KeyStore.SecretKeyEntry existing = entry instanceof KeyStore.SecretKeyEntry
                ? (KeyStore.SecretKeyEntry) entry : null;
        if (existing != null) {
            return existing.getSecretKey();
        }

        // The key only allows GCM without padding, which matches TRANSFORMATION; any other
        // transformation fails at init.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        gen.init(spec);
        // The key persists under the alias, so later calls return early above; a new key cannot
        // decrypt blobs made with an earlier one.
        return gen.generateKey();
    }
}
