package com.lanveto.bootstrap.installation.common.tools;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class StringTools {
	private StringTools() {
	}

	/**
	 * Trims leading and ending spaces. If the string is null, no exceptions are thrown, the null is naturally returned
	 * @param string String to trim. May be null.
	 * @return The trimmed string or null, if <code>string==null</code>
	 */
	public static String trim(String string) {
		return (string==null)?string:string.trim();
	}

	/**
     * @param string String to inspect. May be null.
     * @return true, if the string is null. If it is not null, it is trimmed of whitespaces and then a check is performed, whether any characters remain.
     */
    public static boolean isBlank(String string) {
        // trim removes every leading and trailing character up to U+0020, so a string of only tabs
        // or newlines counts as blank.
        return (string==null || trim(string).isEmpty());
    }

    /**
     * @param string String to inspect. May be null.
     * @return true, if the string is not blank
     */
    public static boolean isNotBlank(String string) {
    	return !isBlank(string);
    }

	/**
	 * @param string String to inspect. May be null.
	 * @return true, if the string is null or empty (has zero length)
	 */
	public static boolean isEmpty(String string) {
    	return (string==null || string.isEmpty());
    }

	/**
	 * @param string String to inspect. May be null.
	 * @return true, if the string is neither null nor empty (has non-zero length)
	 */
	public static boolean isNotEmpty(String string) {
    	return !isEmpty(string);
    }

	/**
	 * Performs a null-safe equality string comparison
	 * @param string1 String to compare with string2. May be null.
	 * @param string2 String to compare with string1. May be null.
	 * @return true, if both strings are equal or are both null.
	 */
	public static boolean equals(String string1, String string2) {
		// A null and a non-null string are never equal, while two nulls count as equal.
		return (string1==null && string2==null) || (string1!=null && string1.equals(string2));
	}

	/**
	 * Performs a string comparison between both string after trimming leading and trailing spaces.
	 * @param string1 String to trim and compare with string2. May be null.
	 * @param string2 String to trim and compare with string1. May be null.
	 * @return true, if both trimmed strings are null or the trimmed first string string is naturally equal to the trimmed second string.
	 */
	public static boolean equalsTrimmed(String string1, String string2) {
		return equals(trim(string1), trim(string2));
	}

	/**
	 * Performs a string comparison between both strings that aren't blank. If any input string is blank, false is returned.
	 * @param string1 String to compare with string2. May be null.
	 * @param string2 String to compare with string1. May be null.
	 * @return true, if both strings are not blank and the first string string is naturally equal to the second string.
	 */
	public static boolean equalsNotBlank(String string1, String string2) {
		// The strings are compared untrimmed, so " a" and "a" are not equal even though neither is
		// blank.
		return isNotBlank(string1) && isNotBlank(string2) && equals(string1, string2);
	}
	
	/**
	 * Returns the first argument that is not blank, exactly as given and untrimmed, e.g. (null, "
	 * ", " x") returns " x". Returns null when every argument is null or blank, or when none is
	 * given.
	 */
	public static String coalesce(String... strings) {
		for (String string : strings) {
			if (isNotBlank(string)) return string;
		}
		return null;
	}
}
