package storage.prefs.core.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's static preference store: set up once by the application (Builder), then read and
 * written from anywhere by key.
 */
public final class PreferenceStore {
    private static SharedPreferences prefs;

    private PreferenceStore() {
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Sets up the store: a named file in the given mode, or the default preferences when enabled. */
    public static class Builder {
        private Context context;
        private int mode;
        private String name;
        private boolean useDefault = true;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /** True: use the app's default preferences file; false: the named file. */
        public Builder setEnabled(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            prefs = useDefault || name == null
                    ? PreferenceManager.getDefaultSharedPreferences(context)
                    : context.getSharedPreferences(name, mode);
        }
    }
}
