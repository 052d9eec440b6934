package cloud.ixmerio.sdk.common.extension;

import android.content.Context;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import kotlin.random.Random;

public final class NumberExtensionKt {
    /**
     * Treats the value as dp and returns pixels. At density 2.0, 10 gives 20f.
     */
    public static final float toDp(int $this$toDp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, $this$toDp, context.getResources().getDisplayMetrics());
	}

    /**
     * Treats the value as pixels and returns dp. At density 2.0, 10 gives 5f.
     */
    public static final float toPx(int $this$toPx, Context context) {
		return $this$toPx / context.getResources().getDisplayMetrics().density;
	}

    public static final String toRandomString(int $this$toRandomString) {
		// alphabet: a-z, A-Z, 0-9
		List<Character> chars = new ArrayList<>();
		for (char c = 'a'; c <= 'z'; c++) {
			chars.add(c);
		}
		for (char c = 'A'; c <= 'Z'; c++) {
			chars.add(c);
		}
		for (char c = '0'; c <= '9'; c++) {
			chars.add(c);
		}
		StringBuilder builder = new StringBuilder();
		// The nextInt upper bound is exclusive, so each index is in 0..61. A length of 0 or less
		// gives an empty string.
		for (int index = 0; index < $this$toRandomString; index++) {
			builder.append(chars.get(Random.Default.nextInt(0, chars.size())).charValue());
		}
		return builder.toString();
	}
}
