/*
 * Resolves a content Uri to a file path by querying the resolver for the MediaStore DATA column
 * and reading it from the first row.
 */
package cloud.ixmerio.sdk.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IxmeRioUriUtil {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @Nullable
        public final String uri2path(@NotNull Context context, @Nullable Uri uri)
        {
            if (uri == null) return null;
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null)
            {
                // On an empty cursor the move finds no row, so getString then throws and the catch
                // below returns null.
                cursor.moveToNext();
            }
            if (cursor == null) return null;
            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex < 0) return null;
                return cursor.getString(columnIndex);
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every path once a cursor exists, including the early return when the
                // column is missing.
                cursor.close();
            }
        }
    }
}
