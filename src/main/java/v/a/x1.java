/*
 * Holds no state; each method passes its arguments unchanged to the method of y1 with the same
 * letter and returns what it returns. b and d also carry an int mask and an Object marker.
 */
package v.a;

import java.util.concurrent.CancellationException;

public final class x1 {
    public static final v_2 a(t1 job) {
        return y1.a(job);
    }

    public static v_2 b(t1 job, int mask, Object marker) {
        return y1.b(job, mask, marker);
    }

    public static final void c(u.b0.g_2 context, CancellationException cause) {
        y1.c(context, cause);
    }

    public static void d(u.b0.g_2 context, CancellationException cause, int mask, Object marker) {
        y1.d(context, cause, mask, marker);
    }

    public static final c1 e(t1 job, c1 handle) {
        return y1.e(job, handle);
    }

    public static final void f(u.b0.g_2 context) {
        y1.f(context);
    }

    public static final void g(t1 job) {
        y1.g(job);
    }
}
