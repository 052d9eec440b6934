/*
 * Converts Int to Float through display density, and builds random alphanumeric strings.
 */
@file:JvmName("NumberExtensionKt")

package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.TypedValue
import kotlin.random.Random

/**
 * Multiplies by density: 10 at density 2.0 gives 20f.
 */
fun Int.toDp(context: Context): Float {
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics)
}

fun Int.toPx(context: Context): Float {
	// Divides by density: 10 at density 2.0 gives 5f.
	return this / context.resources.displayMetrics.density
}

fun Int.toRandomString(): String {
	// alphabet: a-z, A-Z, 0-9
	val chars = ArrayList<Char>()
	for (c in 'a'..'z') {
		chars.add(c)
	}
	for (c in 'A'..'Z') {
		chars.add(c)
	}
	for (c in '0'..'9') {
		chars.add(c)
	}
	val builder = StringBuilder()
	// Zero or negative length gives an empty string.
	for (index in 0 until this) {
		builder.append(chars[Random.Default.nextInt(0, chars.size)])
	}
	return builder.toString()
}
