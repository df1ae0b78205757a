package com.lanveto.bootstrap.installation.common.tools;

import java.util.Collection;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class CollectionTools {
	private CollectionTools() {
	}

	/**
	 * @param collection Collection to inspect. May be null.
	 * @return true, if the collection is neither null nor empty
	 */
	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * @param array Array to inspect. May be null.
	 * @return true, if the array is neither null nor of zero length
	 */
	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}
}
