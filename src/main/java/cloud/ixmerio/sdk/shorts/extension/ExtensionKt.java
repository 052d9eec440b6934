package cloud.ixmerio.sdk.shorts.extension;

import android.content.Context;

import cloud.ixmerio.sdk.shorts.R;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import u.k0.StringsKt;

/**
 * Formats prices and counts with the ixmerio string resources. Display only: values are cast or
 * passed through as they are, with no rounding or conversion.
 */
public final class ExtensionKt {
  /**
   * The currency code picks the symbol and its side. Codes formatted with ixmerio_dot drop the
   * fraction through an int cast, so 1999.99 KRW shows as 1,999-style whole units. Several codes
   * share "$" and cannot be told apart on screen.
   */
  public static final String currency(double amount, Context context, String currency) {
    if (currency != null) {
      switch (currency) {
        case "KRW":
          // The symbol goes after the number for this code, unlike most others.
          return context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount)) + "\uc6d0";
        case "USD":
          return "$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "JPY":
          return "\u00a5" + context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount));
        case "EUR":
          return "\u20ac" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "GBP":
          return "\u00a3" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "INR":
          return "\u20b9 " + context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount));
        case "PHP":
          return "\u20b1 " + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "THB":
          return "\u0e3f" + context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount));
        case "IDR":
          return "Rp " + context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount));
        case "HKD":
          return "HK$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "MYR":
          return "RM " + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "SAR":
          return "SAR " + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "TWD":
          return "$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "CAD":
          return "$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "AUD":
          return "$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "NZD":
          return "$" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "VND":
          return context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount)) + "\u20ab";
        case "SGD":
          return context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount)) + " SGD";
        case "AED":
          return "AED " + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
        case "CLP":
          return "$" + context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount));
        case "MMK":
          return context.getString(R.string.ixmerio_dot, Integer.valueOf((int) amount)) + "Ks";
        case "LBP":
          return "\u00a3L" + context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
      }
    }
    // A null or unlisted code, including lowercase "usd", falls through to the bare decimal format
    // with no symbol.
    return context.getString(R.string.ixmerio_dot_double, Double.valueOf(amount));
  }

  public static final String percent(double i, Context context) {
    // The int cast truncates toward zero, so 12.9 shows as 12.
    return context.getString(R.string.ixmerio_percent, Integer.valueOf((int) i));
  }

  public static final String dot(Integer i, Context context) {
    String string = i != null ? context.getString(R.string.ixmerio_dot, Integer.valueOf(i.intValue())) : null;
    return string == null ? String.valueOf(i) : string;
  }

  /**
   * Returns an empty string for null or for any text toIntOrNull rejects, such as "12a" or "1.5".
   * It never returns null.
   */
  public static final String dot(String str, Context context) {
    Integer value = str != null ? StringsKt.toIntOrNull(str) : null;
    String dot = value != null ? dot(value, context) : null;
    return dot == null ? "" : dot;
  }

  /**
   * Any parse failure is caught, and the caller gets null instead of an exception, so callers must
   * check for null.
   */
  public static final <T> T fromJson(String str) {
    try {
      return (T) new GsonBuilder().serializeNulls().create().fromJson(str, new TypeToken<T>() {
      }.getType());
    } catch (Exception unused) {
      return null;
    }
  }
}
