/*
 * Exposes three static comparison helpers, each forwarding its arguments unchanged to the
 * same-named static method of b and returning that result.
 */
package u.a0;

import java.util.Comparator;

import u.e0.c.l_2;

public final class a extends d {
    public static <T> Comparator<T> b(l_2<? super T, ? extends Comparable<?>>... selectors) {
        return b.b(selectors);
    }

    public static <T extends Comparable<?>> int c(T first, T second) {
        return b.c(first, second);
    }

    public static <T extends Comparable<? super T>> Comparator<T> e() {
        return b.e();
    }
}
