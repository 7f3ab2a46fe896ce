package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Keeps string values in a private SharedPreferences file, encrypted by KeyStoreCipher under an
 * alias equal to the file name.
 */
public class SecureStorage {

    private final Context context;

    /**
     * Inicializa una instancia de la clase SecureStorage
     *
     * @param ctx The context.
     */
    public SecureStorage(Context ctx) {
        this.context = ctx;
    }

    private String readRawPref(String preferenceName) {
        return readPref(preferenceName, null);
    }


    private String readPref(String preferenceName, String defaultValue) {
        // This file name must match the one in writeRawPref, or reads and writes would go to
        // different files.
        SharedPreferences prefs = this.context.getSharedPreferences("com.welvilin.SecureDataManagerKey", Context.MODE_PRIVATE);
        String returnValue = defaultValue;
        try {
            // getString throws ClassCastException when the key holds a non-string value; it is
            // logged and the default is returned.
            returnValue = prefs.getString(preferenceName, defaultValue);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return returnValue;
    }


    private void writeRawPref(String preferenceName, String value) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("com.welvilin.SecureDataManagerKey", Context.MODE_PRIVATE).edit();
        editor.putString(preferenceName, value);
        // apply saves in the background, but later reads through getSharedPreferences see the new
        // value at once.
        editor.apply();
    }


    /**
     * Obtiene un valor seguro.
     *
     * @param preferenceName Nombre del valor seguro.
     * @return Valor del valor seguro.
     */
    public String getSecureValue(String preferenceName) {
        return this.getSecureValueOrDefault(preferenceName, null);
    }


    /**
     * Obtiene un valor seguro.
     *
     * @param preferenceName Nombre del valor seguro.
     * @param defaultValue   Valor por defecto.
     * @return Valor del valor seguro o el valor por defecto.
     */
    public String getSecureValueOrDefault(String preferenceName, String defaultValue) {
        // The default is only returned when nothing is stored; if decryption fails the result is
        // null, not defaultValue.
        String returnValue = null;
        KeyStoreCipher security = new KeyStoreCipher();
        String encapsuledValue = this.readRawPref(preferenceName);
        if (encapsuledValue != null) {
            try {
                returnValue = security.decrypt("com.welvilin.SecureDataManagerKey", encapsuledValue);
            } catch (Exception exception) {
                DebugLog.logException(exception);
            }

        } else {
            returnValue = defaultValue;
        }
        return returnValue;
    }


    /**
     * Guarda un valor seguro.
     *
     * @param preferenceName Nombre del valor seguro.
     * @param secureValue    Valor a almacenar.
     */
    public void putSecureValue(String preferenceName, String secureValue) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStoreCipher security = new KeyStoreCipher();
        // Any exception from encrypt reaches the caller before anything is written, so the
        // previously stored value is kept.
        String encapsuledValue = security.encrypt("com.welvilin.SecureDataManagerKey", secureValue);
        this.writeRawPref(preferenceName, encapsuledValue);
    }
}
