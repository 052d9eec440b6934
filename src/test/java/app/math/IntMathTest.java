/*
 * Checks IntMath.divide against BigDecimal division to zero decimal places in every RoundingMode.
 * It also checks the exceptions for an inexact UNNECESSARY, a zero divisor and a null mode.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Test;

public class IntMathTest {
    @Test
    public void divideRoundsLikeBigDecimalInEveryMode() {
        int[] values = {7, -7, 5, -5, 6, -6, 9, 1};
        int[] divisors = {2, -2, 4, -4, 3};
        for (RoundingMode mode : RoundingMode.values()) {
            for (int p : values) {
                for (int q : divisors) {
                    // UNNECESSARY throws on any inexact quotient, so only exact pairs such as 6/3
                    // or -6/-2 are compared.
                    if (mode == RoundingMode.UNNECESSARY && p % q != 0) {
                        continue;
                    }
                    // For example, -7/2 gives -4 under FLOOR, -3 under DOWN and -4 under HALF_UP.
                    int expected = BigDecimal.valueOf(p).divide(BigDecimal.valueOf(q), 0, mode).intValueExact();
                    assertEquals(mode + " " + p + "/" + q, expected, IntMath.divide(p, q, mode));
                }
            }
        }
    }

    @Test(expected = ArithmeticException.class)
    public void unnecessaryRoundingThrows() {
        IntMath.divide(7, 2, RoundingMode.UNNECESSARY);
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroThrows() {
        IntMath.divide(1, 0, RoundingMode.DOWN);
    }

    @Test(expected = NullPointerException.class)
    public void nullModeThrows() {
        IntMath.divide(1, 1, null);
    }
}
