/*
 * Empty raw subclass of Gson's TypeToken that adds no members or behavior.
 */
package cloud.ixmerio.sdk.extension;

import com.google.gson.reflect.TypeToken;

public final class StringExtensionKt$fromJson$2 extends TypeToken {
}
