/*
 * Implements IxmeRioPreferencesUtil on top of SharedPreferences. The getters return the stored
 * string or null, and each setter writes one key. A setter given null or an empty string removes
 * its key, so a later get returns null in both cases.
 */
package cloud.ixmerio.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

/**
 * Backed by the "IxmeRio-Preference" file, which is opened on first access.
 */
public final class IxmeRioPreferencesUtilImpl implements IxmeRioPreferencesUtil {
    private final Context context;
    /**
     * Holds the loader built in the constructor. Kotlin's lazy defaults to synchronized mode, so
     * concurrent first calls load the preferences only once.
     */
    private final Lazy sharedPreferencesDelegate;
    private static final String KEY_CE_ID = "key_ce_id";
    private static final String KEY_GUEST_UID = "key_guest_uid";
    public static final Companion Companion = new Companion(null);

    private final SharedPreferences getSharedPreferences() {
        return (SharedPreferences)this.sharedPreferencesDelegate.getValue();
    }

    @Override
    @Nullable
    public String getCeId() {
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        return sharedPreferences != null ? sharedPreferences.getString(KEY_CE_ID, null) : null;
    }

    @Override
    @Nullable
    public String getGuestUid() {
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        return sharedPreferences != null ? sharedPreferences.getString(KEY_GUEST_UID, null) : null;
    }

    @Override
    public void setCeId(@Nullable String ceId) {
        SharedPreferences preference = this.getSharedPreferences();
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            if (editor != null) {
                // Empty input is mapped to null because putString with a null value removes the
                // key instead of storing an empty string.
                if (ceId == null || ceId.length() == 0) {
                    ceId = null;
                }

                editor.putString(KEY_CE_ID, ceId);
                // commit writes to disk on the calling thread before returning, so the value is
                // persisted by the time the setter finishes.
                editor.commit();
            }
        }

    }

    @Override
    public void setGuestUid(@Nullable String guestUid) {
        SharedPreferences preference = this.getSharedPreferences();
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            if (editor != null) {
                if (guestUid == null || guestUid.length() == 0) {
                    guestUid = null;
                }

                editor.putString(KEY_GUEST_UID, guestUid);
                editor.commit();
            }
        }

    }

    public IxmeRioPreferencesUtilImpl(Context context) {
        super();
        this.context = context;
        // The loader captures the constructor's context, so the preferences come from whichever
        // context was passed in.
        final class SharedPreferencesLoader extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
            SharedPreferencesLoader() {
                super(0);
            }

            @Override
            @NotNull
            public final SharedPreferences invoke() {
                // Mode 0 is Context.MODE_PRIVATE, which keeps the file to this app.
                return context.getSharedPreferences("IxmeRio-Preference", 0);
            }
        }
        this.sharedPreferencesDelegate = LazyKt.lazy((Function0)(new SharedPreferencesLoader()));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
