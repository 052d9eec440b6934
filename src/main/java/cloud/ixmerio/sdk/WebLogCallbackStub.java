/*
 * One shared function instance that takes a log string, rejects null and returns Unit, discarding
 * the text.
 */
package cloud.ixmerio.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WebLogCallbackStub extends Lambda implements Function1 {
    public static final WebLogCallbackStub INSTANCE = new WebLogCallbackStub();

    WebLogCallbackStub() {
        super(1);
    }

    public final void onWebLog(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public Object invoke(Object p1) {
        this.onWebLog((String)p1);
        return Unit.INSTANCE;
    }
}
