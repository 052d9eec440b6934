package app.primitives;

import app.base.Checks;

/**
 * Static utility methods pertaining to {@code long} primitives.
 */
public final class Longs {

    /**
     * Returns the greatest value present in {@code array}.
     *
     * @param array a <i>nonempty</i> array of {@code long} values
     * @return the value present in {@code array} that is greater than or equal to every other value
     * in the array
     */
    public static long max(long... array) {
        Checks.checkArgument(array.length > 0);
        long max = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Compares the two specified {@code long} values.
     *
     * @param a the first {@code long} to compare
     * @param b the second {@code long} to compare
     * @return a negative value if {@code a} is less than {@code b}; a positive value if {@code a} is
     * greater than {@code b}; or zero if they are equal
     */
    public static int compare(long a, long b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    /**
     * Returns a hash code for {@code value}, built by folding its upper 32 bits onto its lower ones.
     *
     * @param value a primitive {@code long} value
     * @return a hash code for the value
     */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }
}
