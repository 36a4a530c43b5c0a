/*
 * Shared value checks: predicates for counts and doubles, and emptiness tests for strings and
 * lists.
 */
package com.norvatia.ml.wrapper.util;

import java.util.List;
import java.util.function.Predicate;

public class Utils {

	/**
	 * Rejects negatives as well as zero.
	 */
	public static final Predicate<Integer> NON_ZERO_INTEGER = value -> value > 0;
	public static final Predicate<Double> NON_ZERO_DOUBLE = value -> value != 0;

	public static boolean hasValue(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static boolean hasValue(List<?> value) {
		return value != null && !value.isEmpty();
	}
}
