/*
 * Two static factories returning h_2 values, each passing its optional l_2 and the supplier
 * unchanged to j_2.
 */
package u;

public final class i_2 extends k_2 {
    public static <T> h_2<T> a(l_2 option, u.e0.c.a<? extends T> supplier) {
        return j_2.a(option, supplier);
    }

    public static <T> h_2<T> b(u.e0.c.a<? extends T> supplier) {
        return j_2.b(supplier);
    }
}
