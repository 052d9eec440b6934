package cloud.ixmerio.sdk.shorts.extension

import android.content.Context
import sk.com.talsavia.R
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Formats prices and counts with the ixmerio string resources. Display only: values are cast or
 * passed through as they are, with no rounding or conversion.
 */

/**
 * The currency code picks the symbol and its side. Codes formatted with ixmerio_dot drop the
 * fraction through an int cast, so 1999.99 KRW shows as 1,999-style whole units. Several codes
 * share "$" and cannot be told apart on screen.
 */
fun Double.currency(context: Context, currency: String?): String {
    val amount = this
    when (currency) {
        // The symbol goes after the number for this code, unlike most others.
        "KRW" -> return context.getString(R.string.ixmerio_dot, amount.toInt()) + "\uc6d0"
        "USD" -> return "$" + context.getString(R.string.ixmerio_dot_double, amount)
        "JPY" -> return "\u00a5" + context.getString(R.string.ixmerio_dot, amount.toInt())
        "EUR" -> return "\u20ac" + context.getString(R.string.ixmerio_dot_double, amount)
        "GBP" -> return "\u00a3" + context.getString(R.string.ixmerio_dot_double, amount)
        "INR" -> return "\u20b9 " + context.getString(R.string.ixmerio_dot, amount.toInt())
        "PHP" -> return "\u20b1 " + context.getString(R.string.ixmerio_dot_double, amount)
        "THB" -> return "\u0e3f" + context.getString(R.string.ixmerio_dot, amount.toInt())
        "IDR" -> return "Rp " + context.getString(R.string.ixmerio_dot, amount.toInt())
        "HKD" -> return "HK$" + context.getString(R.string.ixmerio_dot_double, amount)
        "MYR" -> return "RM " + context.getString(R.string.ixmerio_dot_double, amount)
        "SAR" -> return "SAR " + context.getString(R.string.ixmerio_dot_double, amount)
        "TWD" -> return "$" + context.getString(R.string.ixmerio_dot_double, amount)
        "CAD" -> return "$" + context.getString(R.string.ixmerio_dot_double, amount)
        "AUD" -> return "$" + context.getString(R.string.ixmerio_dot_double, amount)
        "NZD" -> return "$" + context.getString(R.string.ixmerio_dot_double, amount)
        "VND" -> return context.getString(R.string.ixmerio_dot, amount.toInt()) + "\u20ab"
        "SGD" -> return context.getString(R.string.ixmerio_dot_double, amount) + " SGD"
        "AED" -> return "AED " + context.getString(R.string.ixmerio_dot_double, amount)
        "CLP" -> return "$" + context.getString(R.string.ixmerio_dot, amount.toInt())
        "MMK" -> return context.getString(R.string.ixmerio_dot, amount.toInt()) + "Ks"
        "LBP" -> return "\u00a3L" + context.getString(R.string.ixmerio_dot_double, amount)
    }
    // A null or unlisted code, including lowercase "usd", falls through to the bare decimal format
    // with no symbol.
    return context.getString(R.string.ixmerio_dot_double, amount)
}

// The int cast truncates toward zero, so 12.9 shows as 12.
fun Double.percent(context: Context): String =
    context.getString(R.string.ixmerio_percent, this.toInt())

fun Int?.dot(context: Context): String =
    this?.let { context.getString(R.string.ixmerio_dot, it) } ?: ""

/**
 * Returns an empty string for null or for any text toIntOrNull rejects, such as "12a" or "1.5".
 * It never returns null.
 */
fun String?.dot(context: Context): String =
    this?.toIntOrNull()?.dot(context) ?: ""

/**
 * Any parse failure is caught, and the caller gets null instead of an exception, so callers must
 * check for null.
 */
inline fun <reified T> String.fromJson(): T? =
    try {
        GsonBuilder().serializeNulls().create().fromJson<T>(this, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
