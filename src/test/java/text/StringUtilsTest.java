/*
 * Pins the edge cases of the StringUtils search and comparison helpers: null and empty inputs,
 * repeated matches, and characters stored as surrogate pairs.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void containsAnyMatchesSingleCharsAndWholeSurrogatePairs() {
        assertTrue(StringUtils.containsAny("shop", "xyp"));
        assertFalse(StringUtils.containsAny("shop", "xyz"));
        assertFalse(StringUtils.containsAny("shop", null));
        assertFalse(StringUtils.containsAny("", "a"));
        String smile = "\uD83D\uDE00";
        String other = "\uD83D\uDE01";
        assertTrue(StringUtils.containsAny("a" + smile, new StringBuilder(smile)));
        assertFalse(StringUtils.containsAny("a" + smile, other));
    }

    @Test
    public void countMatchesCountsWithoutOverlap() {
        // Matches are counted left to right, resuming after each one: in aaaa, aa is found at 0
        // and 2, giving 2 rather than 3.
        assertEquals(2, StringUtils.countMatches("aaaa", "aa"));
        assertEquals(3, StringUtils.countMatches("a,b,c,", ","));
        // An empty search string counts as no matches, and null text gives 0.
        assertEquals(0, StringUtils.countMatches("abc", ""));
        assertEquals(0, StringUtils.countMatches(null, "a"));
    }

    @Test
    public void equalsAnyAndIsEmpty() {
        assertTrue(StringUtils.equalsAny("b", new CharSequence[]{"a", "b", "c"}));
        assertFalse(StringUtils.equalsAny("d", new CharSequence[]{"a", "b"}));
        assertFalse(StringUtils.equalsAny("a", new CharSequence[0]));
        // Two nulls count as equal while an empty candidate array matches nothing; isEmpty treats
        // only null and length 0 as empty, not whitespace.
        assertTrue(StringUtils.equalsAny(null, null));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
    }
}
