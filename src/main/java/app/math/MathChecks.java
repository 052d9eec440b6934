package app.math;

/**
 * Checks of the arithmetic helpers.
 */
final class MathChecks {
    private MathChecks() {
    }

    /** Throws {@link ArithmeticException} when a result had to be rounded under RoundingMode.UNNECESSARY. */
    static void checkRoundingUnnecessary(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
