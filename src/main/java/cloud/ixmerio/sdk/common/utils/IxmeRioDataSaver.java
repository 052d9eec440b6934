/*
 * Persists the auth object held by IxmeRioCommon through Android state saving, and puts it back
 * into IxmeRioCommon afterwards. The static methods only forward to the Companion singleton. It
 * writes the auth into a Bundle under a string key or into a SparseArray under a fixed int key,
 * and reads it back on create or restore. A restore only finds the auth if the matching save used
 * the same container kind, since Bundle and SparseArray use separate keys.
 */
package cloud.ixmerio.sdk.common.utils;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.annotation.Keep;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth;

@Keep
public final class IxmeRioDataSaver {

    public static final void onCreate(@Nullable Bundle bundle) {
        Companion.onCreate(bundle);
    }

    public static final void onSaveInstanceState(@Nullable Bundle bundle) {
        Companion.onSaveInstanceState(bundle);
    }

    public static final void onRestoreInstanceState(@Nullable Bundle bundle) {
        Companion.onRestoreInstanceState(bundle);
    }

    public static final void dispatchRestoreInstanceState(@Nullable SparseArray<Parcelable> sparseArray) {
        Companion.dispatchRestoreInstanceState(sparseArray);
    }

    public static final void dispatchSaveInstanceState(@Nullable SparseArray<Parcelable> sparseArray) {
        Companion.dispatchSaveInstanceState(sparseArray);
    }


    private static final String EXTRA_SHOP_LIVE_AUTH_PARCELABLE = "extra_shop_live_auth_parcelable";
    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void onCreate(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            // API 33 and newer use the class-checked getParcelable, and older levels use the
            // untyped overload. A missing key yields null, which is still passed to setAuth.
            IxmeRioCommon.setAuth(Build.VERSION.SDK_INT >= 33 ?
                (IxmeRioCommonAuth)(Parcelable)bundle.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE, IxmeRioCommonAuth.class) :
                (IxmeRioCommonAuth)(Parcelable)bundle.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE));
        }

        public final void onSaveInstanceState(Bundle bundle) {
            if (bundle != null) {
                // The cast requires the object returned by getAuth to be a Parcelable at runtime.
                bundle.putParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE, (Parcelable)IxmeRioCommon.getAuth());
            }
        }

        public final void onRestoreInstanceState(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            IxmeRioCommon.setAuth(Build.VERSION.SDK_INT >= 33 ?
                (IxmeRioCommonAuth)(Parcelable)bundle.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE, IxmeRioCommonAuth.class) :
                (IxmeRioCommonAuth)(Parcelable)bundle.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE));
        }

        public final void dispatchSaveInstanceState(SparseArray<Parcelable> sparseArray) {
            if (sparseArray == null) {
                return;
            }
            // Fixed key under which the auth is kept in the view state
            sparseArray.put(-875215679, (Parcelable)IxmeRioCommon.getAuth());
        }

        public final void dispatchRestoreInstanceState(SparseArray<Parcelable> sparseArray) {
            if (sparseArray == null) {
                return;
            }
            Parcelable parcelable = sparseArray.get(-875215679);
            // Anything stored under the key that is not an IxmeRioCommonAuth, including no entry
            // at all, becomes null. So the cast below cannot fail, and setAuth receives null.
            if (!(parcelable instanceof IxmeRioCommonAuth)) {
                parcelable = null;
            }
            IxmeRioCommon.setAuth((IxmeRioCommonAuth)parcelable);
        }
    }
}
