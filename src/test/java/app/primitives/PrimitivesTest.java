/*
 * Spot checks of the Booleans, Chars, Bytes, Longs and Floats helpers; the local assertThrows
 * passes only on IllegalArgumentException.
 */
package app.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrimitivesTest {
    @Test
    public void booleansAndChars() {
        assertTrue(Booleans.contains(new boolean[]{false, true}, true));
        assertFalse(Booleans.contains(new boolean[]{false}, true));
        assertEquals(-1, Booleans.compare(false, true));
        assertEquals(0, Booleans.compare(true, true));
        // makeChar puts the first byte in the high half: 0xFF and 0x41 give 0xFF41.
        assertEquals('\uFF41', Chars.makeChar((byte) 0xFF, (byte) 0x41));
        assertEquals('A', Chars.checkedCast(65));
        assertTrue(Chars.contains("abc".toCharArray(), 'c'));
    }

    @Test
    public void checkedCastsRejectValuesOutOfRange() {
        // 255 is the top of the unsigned byte range and becomes byte 0xFF (-1); 256 and -1 below
        // must be rejected.
        assertEquals((byte) 0xFF, Bytes.checkedCast(255));
        assertEquals(255, Bytes.toUnsignedInt((byte) -1));
        assertThrows(() -> Bytes.checkedCast(256));
        assertThrows(() -> Bytes.checkedCast(-1));
        assertThrows(() -> Chars.checkedCast(0x10000));
        // The max of no values has no answer, so the call must throw.
        assertThrows(() -> Longs.max());
    }

    @Test
    public void longsAndFloats() {
        assertEquals(9L, Longs.max(3, 9, -2));
        assertEquals(1, Longs.compare(Long.MAX_VALUE, Long.MIN_VALUE));
        // hashLong must equal Long.hashCode, which XORs the upper 32 bits into the lower 32.
        assertEquals(Long.hashCode(0x1234_5678_9ABCL), Longs.hashLong(0x1234_5678_9ABCL));
        assertEquals(Float.hashCode(1.5f), Floats.hash(1.5f));
    }

    private static void assertThrows(Runnable call) {
        try {
            call.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("no IllegalArgumentException");
    }
}
