package cloud.ixmerio.sdk.extension;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public final class StringExtensionKt {
    // The type argument is only known where the call is inlined, so this body cannot produce a result
    public static final <T> T fromJson(final String $this$fromJson) {
        try {
            new GsonBuilder().serializeNulls().create();
        }
        catch (Exception e) {
            return null;
        }
        throw null;
    }

    // The type argument is only known where the call is inlined, so this body cannot produce a result
    public static final <T> T fromJson(final JSONObject $this$fromJson) {
        try {
            new GsonBuilder().serializeNulls().create();
            $this$fromJson.toString();
        }
        catch (Exception e) {
            return null;
        }
        throw null;
    }
}
