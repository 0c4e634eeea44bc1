/*
 * Provides app-wide helpers: the activity theme, one private SharedPreferences file reached
 * through the application instance, and symmetric string encryption for stored data. It also
 * extracts a numeric client id from a CI string. encrypt and decrypt both derive their key from
 * KEY_AES_ENCRYPT, so they only work as a pair with the same value. Changing that field makes
 * previously stored text unreadable.
 */
package br.com.renlavio.ceo.geral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import br.com.renlavio.ceo.FuturaCeoApplication;
import br.com.renlavio.ceo.R;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FuturaCeoUtils {

    public static String KEY_AES_ENCRYPT = "AES_KEY_PLACEHOLDER";

    private static final String SHARED_PREFERENCES_NAME = "ceo_shared_pref";

    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_FuturaCeo_Blue);
    }

    /**
     * Depends on FuturaCeoApplication.getInstance(), so it only works once the application object
     * exists.
     */
    public static SharedPreferences getSharedPreferences() {
        return FuturaCeoApplication.getInstance()
                .getApplicationContext().getSharedPreferences
                        (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Input must be Base64 text produced by encrypt. An empty string returns empty without
     * touching the cipher, and null throws a NullPointerException.
     */
    public static String decrypt(String encryptedData) throws Exception {
        // Verify if exists crypted data
        if (encryptedData.equals("")) return "";

        // Generate Secret Key
        SecretKeySpec key = generateKey(KEY_AES_ENCRYPT);

        // Decrypted
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = Base64.decode(encryptedData, Base64.DEFAULT);
        byte[] decryptedValue = c.doFinal(decodedValue);

        // Bytes become text through the platform default charset, which matches secret.getBytes()
        // in encrypt.
        return new String(decryptedValue);
    }

    public static String encrypt(String secret) throws Exception {
        // Verify secret value
        if (secret.equals("")) return "";
        // Generate Secret Key
        SecretKeySpec keySpect = generateKey(KEY_AES_ENCRYPT);

        // Encrypted
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, keySpect);
        byte[] encryptedByteValue = c.doFinal(secret.getBytes());

        // Base64.DEFAULT inserts line breaks into long output, and Base64.decode in decrypt
        // accepts them.
        return Base64.encodeToString(encryptedByteValue, Base64.DEFAULT);
    }

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256, giving 32 bytes that are used directly
     * as a 256-bit AES key, so the same password always produces the same key.
     */
    private static SecretKeySpec generateKey(String password) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Builds a number from characters 20 to 23 followed by characters 0 to 3. For a CI that begins
     * with 0012 and has 0345 at positions 20 to 23, the text is 03450012 and the result is
     * 3450012. Null input, input shorter than 24 characters and non-numeric input all return 0.
     */
    public static int getClienteIdFromCI(String ci) {
        int resultado = 0;
        if (ci == null || ci.length() < 24) return resultado;

        try {
            String ciID = ci.substring(20, 24) + ci.substring(0, 4);
            resultado = Integer.parseInt(ciID);
        } catch (Exception e){
            return resultado;
        }
        return resultado;
    }

}
