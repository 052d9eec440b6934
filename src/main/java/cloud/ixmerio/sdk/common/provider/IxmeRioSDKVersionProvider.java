/*
 * Registers a ContentProvider that serves no data. Insert, delete, update, query and getType each
 * throw UnsupportedOperationException, so any resolver call routed here fails. Its only work is in
 * onCreate, which composes a package and version string and reports success.
 */
package cloud.ixmerio.sdk.common.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

@Keep
public final class IxmeRioSDKVersionProvider extends ContentProvider
{
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    // Keeps the first three dot-separated segments, so info becomes "package = cloud.ixmerio.sdk
    // version = 1.5.9".
    String info = "package = " +
            CollectionsKt.joinToString(CollectionsKt.take(StringsKt.split("cloud.ixmerio.sdk.common", new String[]{"."}, false, 0), 3), ".", "", "", -1, "...", null) +
            " version = 1.5.9";
    // Returning true tells the platform the provider loaded successfully.
    return true;
  }
}
