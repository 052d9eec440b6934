package app.primitives;

/**
 * Static utility methods pertaining to {@code boolean} primitives.
 */
public final class Booleans {

    /**
     * Returns {@code true} if {@code target} is present as an element anywhere in {@code array}.
     */
    public static boolean contains(boolean[] array, boolean target) {
        for (boolean value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the two specified {@code boolean} values in the standard way ({@code false} is
     * considered less than {@code true}).
     */
    public static int compare(boolean a, boolean b) {
        return (a == b) ? 0 : (a ? 1 : -1);
    }

}
