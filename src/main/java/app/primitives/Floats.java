package app.primitives;

/**
 * Static utility methods pertaining to {@code float} primitives.
 */
public final class Floats extends Primitives {
    /**
     * Returns a hash code for {@code value}; equal to the result of invoking {@code ((Float)
     * value).hashCode()}.
     *
     * @param value a primitive {@code float} value
     * @return a hash code for the value
     */
    public static int hash(float value) {
        return ((Float) value).hashCode();
    }
}
