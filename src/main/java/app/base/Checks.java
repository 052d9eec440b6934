package app.base;

/**
 * Precondition checks: each throws when its condition does not hold.
 */
public final class Checks {
    private Checks() {
    }

    /** Throws {@link NullPointerException} if {@code reference} is null; returns it otherwise. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Throws {@link IllegalArgumentException} if {@code expression} is false. */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws {@link IllegalArgumentException} with the message {@code template}, each {@code %s} in it
     * replaced by the next of {@code args}, if {@code expression} is false.
     */
    public static void checkArgument(boolean expression, String template, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(template, args));
        }
    }
}
