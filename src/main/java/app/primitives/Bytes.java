package app.primitives;

import app.base.Checks;

/**
 * Static utility methods pertaining to {@code byte} primitives treated as unsigned values.
 */
public final class Bytes {

    /**
     * Returns the {@code byte} whose unsigned value equals {@code value}, after checking that
     * {@code value} lies between 0 and 255.
     *
     * @param value any value in the range of an unsigned byte
     * @return the {@code byte} value that equals {@code value}
     */
    public static byte checkedCast(long value) {
        Checks.checkArgument(value >> Byte.SIZE == 0, "out of range: %s", value);
        return (byte) value;
    }

    /**
     * Returns the value of the given byte as an integer, when treated as unsigned. That is, returns
     * {@code value + 256 if value < 0; otherwise, returns value}.
     */
    public static int toUnsignedInt(byte x) {
        return x & 0xFF;
    }
}
