/*
 * Encrypts and decrypts strings with a per-alias AES key that never leaves the Android key store.
 * encrypt and decrypt both fetch the key through getKey, which creates it on the first call for an
 * alias and reuses it on later calls. Text encrypted under an alias can therefore only be
 * decrypted on the same device while that key exists.
 */
package app.core;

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
import java.security.UnrecoverableKeyException;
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
 * AES/GCM with a key kept in the Android key store under an alias (created on first use). The
 * text form is Base64 of the 12-byte IV followed by the cipher text.
 */
public class KeyStoreCipher {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private SecretKey getKey(String alias) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded, with no stream, before its aliases can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public String encrypt(String alias, String plainText) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(alias));
        // The key store chooses a fresh IV for each encryption; it is read back here so that it
        // can travel with the cipher text.
        byte[] iv = cipher.getIV();
        // GCM appends its 16-byte tag to the output: 5 bytes of text become 21 bytes, and with the
        // 12-byte IV that makes 33, which Base64 writes as 44 characters.
        byte[] data = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String alias, String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are taken as the IV and the tag as 128 bits, matching what encrypt
        // produces; altered text or a different key makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, getKey(alias), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
