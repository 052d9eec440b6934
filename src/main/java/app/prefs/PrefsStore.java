/*
 * Reads and writes strings in the private SharedPreferences file "com.sktelecom.pref", either as
 * given or through AesCrypto. Each encrypted call builds a new cipher from
 * DeviceUtils.deriveDeviceKey. Plain and encrypted values share one key space, so getString on an
 * encrypted key returns the ciphertext. Errors are logged and swallowed: readers fall back to
 * defValue and writers store nothing.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;

import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.SsoLog;

public class PrefsStore {

    Context context = null;

    public PrefsStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null when deriving the key or building AesCrypto throws; both callers treat null as
     * having no cipher and skip their work.
     */
    private AesCrypto createCipher() {

        AesCrypto aes = null;

        try {
            String iv = DeviceUtils.deriveDeviceKey(this.context);
            aes = new AesCrypto(iv);
        } catch (Exception ex) {
            SsoLog.error(ex.getMessage());
        }

        return aes;
    }

    public String getString(String key, String defValue) {

        String result = defValue;

        SharedPreferences prefs = this.context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE);

        try {
            result = prefs.getString(key, defValue);
        }
        catch (Exception ex) {
            SsoLog.error(ex.getMessage());
        }

        return result;
    }

    /**
     * defValue is returned unchanged, without being decrypted, when the key is absent, when no
     * cipher could be built, or when decryption throws.
     */
    public String getDecrypted(String key, String defValue){

        AesCrypto aes = createCipher();

        String result = defValue;
        if (aes != null) {
            SharedPreferences prefs = this.context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE);
            try {

                    if (prefs.contains(key)) result = aes.decrypt(prefs.getString(key, defValue));

            }
            catch (Exception ex) {
                SsoLog.error(ex.getMessage());
            }
        }

        return result;
    }

    public void putString(String key, String value) {

        try {

            SharedPreferences.Editor editor = this.context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE).edit();

            editor.putString(key, value);
            // commit writes before returning, on the calling thread.
            editor.commit();
        }
        catch (Exception ex) {
            SsoLog.error(ex.getMessage());
        }
    }

    public void putEncrypted(String key, String value) {

        AesCrypto aes = createCipher();

        if (aes != null) {
            try {


                SharedPreferences.Editor editor = this.context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE).edit();
                    editor.putString(key, aes.encryptString(value));
                    editor.commit();
            }
            catch (Exception ex) {
                SsoLog.error(ex.getMessage());
            }
        }

    }

}
