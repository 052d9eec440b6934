/*
 * Passes the receiver and element unchanged to j_2.a and holds no state.
 */
package v.a.x2;

public final class i_2 {
    public static final <E> void a(u_2<? super E> receiver, E element) {
        j_2.a(receiver, element);
    }
}
