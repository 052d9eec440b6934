/*
 * Checks DoubleStack: pushing past the initial capacity keeps every value and pops them in reverse
 * order, popping an empty stack throws EmptyStackException, and a capacity of zero is refused with
 * IllegalArgumentException.
 */
package math.util.stack;

import static org.junit.Assert.assertEquals;

import java.util.EmptyStackException;

import org.junit.Test;

public class DoubleStackTest {
    @Test
    public void growsPastCapacityAndPopsInReverse() {
        // A capacity of 1 with 12 pushes forces the stack to grow more than once.
        DoubleStack stack = new DoubleStack(1);
        for (int i = 0; i < 12; i++) {
            stack.push(i);
        }
        assertEquals(12, stack.size());
        for (int i = 11; i >= 0; i--) {
            // A delta of 0.0 works because small ints convert to double exactly, so 11 pops back
            // as 11.0.
            assertEquals(i, stack.pop(), 0.0);
        }
        assertEquals(0, stack.size());
    }

    @Test(expected = EmptyStackException.class)
    public void popOfEmptyThrows() {
        new DoubleStack().pop();
    }

    @Test(expected = IllegalArgumentException.class)
    public void capacityMustBePositive() {
        new DoubleStack(0);
    }
}
