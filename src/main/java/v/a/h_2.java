/*
 * Holds no state and forwards every call, with its arguments unchanged, to another class in this
 * package: a, b, c, d and g go to j_2, while e and f go to i_2.
 */
package v.a;

public final class h_2 {
    public static final <T> t0<T> a(l0_2 scope, u.b0.g_2 context, n0_2 start,
            u.e0.c.p_2<? super l0_2, ? super u.b0.d<? super T>, ? extends Object> block) {
        return j_2.a(scope, context, start, block);
    }

    /**
     * b, d and f are the variants that also take an int mask and an Object marker, passed through
     * as given.
     */
    public static t0 b(l0_2 scope, u.b0.g_2 context, n0_2 start, u.e0.c.p_2 block, int mask, Object marker) {
        return j_2.b(scope, context, start, block, mask, marker);
    }

    public static final t1 c(l0_2 scope, u.b0.g_2 context, n0_2 start,
            u.e0.c.p_2<? super l0_2, ? super u.b0.d<? super u.x_2>, ? extends Object> block) {
        return j_2.c(scope, context, start, block);
    }

    public static t1 d(l0_2 scope, u.b0.g_2 context, n0_2 start, u.e0.c.p_2 block, int mask, Object marker) {
        return j_2.d(scope, context, start, block, mask, marker);
    }

    public static final <T> T e(u.b0.g_2 context,
            u.e0.c.p_2<? super l0_2, ? super u.b0.d<? super T>, ? extends Object> block)
            throws InterruptedException {
        return i_2.a(context, block);
    }

    public static Object f(u.b0.g_2 context, u.e0.c.p_2 block, int mask, Object marker) throws InterruptedException {
        return i_2.b(context, block, mask, marker);
    }

    /**
     * g takes a continuation as its third argument and returns Object rather than T, passing all
     * three arguments to j_2.e.
     */
    public static final <T> Object g(u.b0.g_2 context,
            u.e0.c.p_2<? super l0_2, ? super u.b0.d<? super T>, ? extends Object> block,
            u.b0.d<? super T> continuation) {
        return j_2.e(context, block, continuation);
    }
}
