/*
 * Android creates this provider and calls onCreate, so the class works as a startup hook that
 * passes the application context to StethoModule's default initialization. No other role is
 * served: every query, insert, update, delete and type lookup throws
 * UnsupportedOperationException. onCreate reports success even when it skips the call.
 */
package cloud.ixmerio.sdk.exoplayer.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import cloud.ixmerio.sdk.exoplayer.utils.StethoModule;

@Keep
public final class IxmeRioStethoModuleProvider extends ContentProvider {
    
    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int delete(final Uri uri, final String s, final String[] array) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getContext() can return null; the provider still returns true, so creation never fails
        // here and initialization is simply skipped.
        if (context == null) {
            return true;
        }
        StethoModule.Companion.initializeWithDefaults(context);
        return true;
    }
    
    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String s, final String[] array) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Cursor query(final Uri uri, final String[] array, final String s, final String[] array2, final String s2) {
        throw new UnsupportedOperationException();
    }
}
