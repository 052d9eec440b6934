@file:JvmName("LogExtensionKt")

package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.Log
import sk.com.talsavia.R

fun debugIxmeRioLog(msg: String?) {
}

/**
 * The tag is looked up even when msg is null, and a null msg logs nothing. Otherwise msg is
 * formatted into ixmerio_empty_log and logged at error level.
 */
fun emptyIxmeRioLog(context: Context, msg: String?) {
	val tag = context.getString(R.string.ixmerio_log_tag)
	if (msg == null) {
		return
	}
	Log.e(tag, context.getString(R.string.ixmerio_empty_log, msg))
}

fun errorIxmeRioLog(msg: String?) {
}

fun errorIxmeRioLog(ex: Exception?) {
}

fun infoIxmeRioLog(msg: String?) {
}

/**
 * Same as emptyIxmeRioLog, but using the ixmerio_null_log string.
 */
fun nullIxmeRioLog(context: Context, msg: String?) {
	val tag = context.getString(R.string.ixmerio_log_tag)
	if (msg == null) {
		return
	}
	Log.e(tag, context.getString(R.string.ixmerio_null_log, msg))
}
