@file:JvmName("StringExtensionKt")

package cloud.ixmerio.sdk.common.extension

import android.net.Uri

/**
 * A null string returns null, and queries must not be null. Keys and values are encoded and
 * added after any existing parameters, even ones with the same name.
 */
fun String?.appendQueryParameters(queries: Map<String, String?>): String? {
	if (this == null) {
		return null
	}
	val builder = Uri.parse(this).buildUpon()
	for ((key, value) in queries) {
		builder.appendQueryParameter(key, value)
	}
	return builder.toString()
}

/**
 * Only U+0020 is replaced; tabs and line breaks stay.
 */
fun String.wordBreak(): String {
	// non-breaking spaces keep the text from wrapping at word boundaries
	return replace(" ", "\u00A0")
}
