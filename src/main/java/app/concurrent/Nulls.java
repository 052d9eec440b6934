package app.concurrent;

/**
 * Supplies a {@code null} of any type.
 */
final class Nulls {
    static <T> T nullValue() {
        return null;
    }
}
