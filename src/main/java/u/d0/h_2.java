/*
 * A single static check on a File that forwards to l_2.c and returns its boolean.
 */
package u.d0;

import java.io.File;

public final class h_2 extends l_2 {
    public static boolean c(File file) {
        return l_2.c(file);
    }
}
