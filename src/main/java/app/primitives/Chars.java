package app.primitives;

import app.base.Checks;

/**
 * Static utility methods pertaining to {@code char} primitives.
 */
public final class Chars {

    /**
     * Returns {@code value} cast to {@code char}, after checking that it lies in the range of the
     * {@code char} type.
     *
     * @param value any {@code long} value
     */
    public static char checkedCast(long value) {
        char result = (char) value;
        Checks.checkArgument(result == value, "Out of range: %s", value);
        return result;
    }

    /**
     * Returns {@code true} if {@code target} is present as an element anywhere in {@code array}.
     */
    public static boolean contains(char[] array, char target) {
        for (char value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the {@code char} value whose big-endian representation consists of the two given
     * bytes.
     *
     * @param b1 the bits from 15 to 8 (from most significant to least significant)
     * @param b2 the bits from 7 to 0 (from most significant to least significant)
     */
    public static char makeChar(byte b1, byte b2) {
        return (char) (((b1) << Byte.SIZE) | (b2 & 0xFF));
    }


}
