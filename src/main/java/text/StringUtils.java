/*
 * Offers static search helpers over CharSequence, where null or empty input counts as no match.
 * containsAny turns its search set into a char array and hands it to containsAnyOf. countMatches
 * calls indexOf2, which is String.indexOf, again and again.
 */
package text;

public final class StringUtils {

	public static boolean containsAny(CharSequence cs, CharSequence searchChars) {
		if (searchChars == null) {
			return false;
		}
		return containsAnyOf(cs, toCharArray2(searchChars));
	}
	
	/**
	 * A matching high surrogate counts only if the next char of cs equals the next entry in
	 * searchChars, so a supplementary character matches as a full pair; when the surrogate is the
	 * last search entry, it matches alone. Example: cs "ay" and search {'x','y'} match at index 1
	 * and return true.
	 */
	public static boolean containsAnyOf(CharSequence cs, char[] searchChars) {
		if (isEmpty(cs) || isEmptyArray(searchChars)) {
			return false;
		}

		int csLength = cs.length();
		int searchLength = searchChars.length;
		int csLast = csLength - 1;
		int searchLast = searchLength - 1;

		for (int i = 0; i < csLength; i++) {
			char ch = cs.charAt(i);
			for (int j = 0; j < searchLength; j++) {
				if (searchChars[j] == ch) {
					if (Character.isHighSurrogate(ch)) {
						if (j == searchLast) {
							return true;
						}
						// The i < csLast guard keeps charAt(i + 1) inside cs when the surrogate is
						// the final char.
						if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static int countMatches(CharSequence str, CharSequence sub) {
        if (isEmpty(str) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        // Matches do not overlap, because the search resumes after each whole match. Example:
        // "aaaa" with "aa" finds index 0, then index 2, and gives 2.
        while ((idx = indexOf2(str, sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }

    /**
     * Once result is true it stays true. When both arguments are null it returns true. A null
     * element in testStrings throws NullPointerException. String.equals compares each element with
     * cs and returns false when cs is not a String. Example: "b" against {"a","b"} gives true at
     * the second element.
     */
    public static boolean equalsAny(CharSequence cs, CharSequence[] testStrings) {
        boolean result = false;
        if (cs == null && testStrings == null) {
            result = true;
        }
        if (testStrings != null) {
            for (int i = 0; i < testStrings.length; i++) {
                if (result || testStrings[i].equals(cs)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }
	
    
    private static int indexOf2(CharSequence cs, CharSequence searchChar, int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }
	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	private static boolean isEmptyArray(char[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Any CharSequence that is not a String is copied one char at a time.
	 */
	private static char[] toCharArray2(CharSequence cs) {
		if (cs instanceof String) {
			return ((String) cs).toCharArray();
		} else {
			int sz = cs.length();
			char[] array = new char[cs.length()];
			for (int i = 0; i < sz; i++) {
				array[i] = cs.charAt(i);
			}
			return array;
		}
	}
}
