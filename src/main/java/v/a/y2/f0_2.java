/*
 * Holds no state: a and d go to g0_2, while b, c, e, f and g go to h0_2, each with its arguments
 * unchanged. The int and long reads take a name, a default, a min and a max; f and g also pass a
 * mask and a marker.
 */
package v.a.y2;

public final class f0_2 {
    public static final int a() {
        return g0_2.a();
    }

    public static final int b(String name, int defaultValue, int min, int max) {
        return h0_2.a(name, defaultValue, min, max);
    }

    public static final long c(String name, long defaultValue, long min, long max) {
        return h0_2.b(name, defaultValue, min, max);
    }

    public static final String d(String name) {
        return g0_2.b(name);
    }

    public static final boolean e(String name, boolean defaultValue) {
        return h0_2.c(name, defaultValue);
    }

    public static int f(String name, int defaultValue, int min, int max, int mask, Object marker) {
        return h0_2.d(name, defaultValue, min, max, mask, marker);
    }

    public static long g(String name, long defaultValue, long min, long max, int mask, Object marker) {
        return h0_2.e(name, defaultValue, min, max, mask, marker);
    }
}
