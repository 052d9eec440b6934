/*
 * Static entry points that forward to c and d: a and b pass their function, receiver and
 * continuation arguments straight to c, and c() returns d.c().
 */
package u.b0.i;

import u.e0.c.p_2;
import app.lazy.x_2;

public final class b extends d {
    public static <R, T> u.b0.d<x_2> a(p_2<? super R, ? super u.b0.d<? super T>, ? extends Object> function, R receiver,
            u.b0.d<? super T> completion) {
        return c.a(function, receiver, completion);
    }

    public static <T> u.b0.d<T> b(u.b0.d<? super T> completion) {
        return c.b(completion);
    }

    public static Object c() {
        return d.c();
    }
}
