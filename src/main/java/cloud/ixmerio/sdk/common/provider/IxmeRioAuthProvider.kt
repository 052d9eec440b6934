/*
 * Seeds the shared IxmeRioCommon state when the app process starts its content providers: it
 * stores the context, the saved guest uid and a ceId, then fetches the advertising ID in the
 * background. The provider serves no data, and each query, insert, update, delete and getType call
 * throws UnsupportedOperationException.
 */
package cloud.ixmerio.sdk.common.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioAdIdUtil
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class IxmeRioAuthProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // With no context nothing is set up, yet true is still returned, so the provider still
        // counts as loaded.
        val context = context ?: return true
        IxmeRioCommon.atomicContext.set(context)
        IxmeRioCommon.guestUid = IxmeRioPreferencesUtilImpl(context).guestUid
        // A ceId is generated and saved only when none is stored, so later launches reuse the same
        // value.
        val ceId = IxmeRioPreferencesUtilImpl(context).ceId ?: IxmeRioCommon.makeIxmerioCeId().also {
            IxmeRioPreferencesUtilImpl(context).ceId = it
        }
        IxmeRioCommon.ceId = ceId
        val guestUid = IxmeRioPreferencesUtilImpl(context).guestUid
        // The lookup runs off the main thread, so setAdId may be called after onCreate returns,
        // and with null when no ID is available.
        CoroutineScope(Dispatchers.IO).launch {
            val advertisingIdInfo = IxmeRioAdIdUtil.get(context)
            IxmeRioCommon.setAdId(advertisingIdInfo?.id)
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException()
    }


}
