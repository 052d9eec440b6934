package storage.prefs.core.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference store: a SharedPreferences file opened once at start (see {@link Builder})
 * and kept for the whole process.
 */
public final class PreferenceStore {
    private static SharedPreferences preferences;

    private PreferenceStore() {
    }

    /** The store opened by the last {@link Builder#build()}, or null before it. */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String name;
        private boolean enabled;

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

        /** true: use the app's default preferences file instead of the named one. */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Opens the file and makes it the process-wide store. */
        public SharedPreferences build() {
            if (context == null) {
                throw new IllegalStateException("PreferenceStore needs a context");
            }
            String file = enabled || name == null ? context.getPackageName() + "_preferences" : name;
            preferences = context.getSharedPreferences(file, mode);
            return preferences;
        }
    }
}
