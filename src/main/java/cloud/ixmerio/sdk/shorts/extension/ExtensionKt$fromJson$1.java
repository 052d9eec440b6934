package cloud.ixmerio.sdk.shorts.extension;

import com.google.gson.reflect.TypeToken;

/**
 * Type token used by fromJson.
 */
public final class ExtensionKt$fromJson$1 extends TypeToken {
}
