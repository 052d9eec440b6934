package cloud.ixmerio.sdk.common.extension;

import android.net.Uri;

import java.util.Map;

public final class StringExtensionKt {
    /**
     * A null string returns null, and queries must not be null. Keys and values are encoded and
     * added after any existing parameters, even ones with the same name.
     */
    public static final String appendQueryParameters(String $this$appendQueryParameters, Map<String, String> queries) {
		if ($this$appendQueryParameters == null) {
			return null;
		}
		Uri.Builder builder = Uri.parse($this$appendQueryParameters).buildUpon();
		for (Map.Entry<String, String> entry : queries.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.toString();
	}

    /**
     * Only U+0020 is replaced; tabs and line breaks stay.
     */
    public static final String wordBreak(String $this$wordBreak) {
		// non-breaking spaces keep the text from wrapping at word boundaries
		return $this$wordBreak.replace(" ", "\u00A0");
	}
}
