package com.wm.lang.flow;

/**
 * One entry of a for-each cardinality: a range of loop indexes, or a single index when the lower
 * bound is -1.
 */
class Cardinality {

	private int lower;
	private int upper;

	Cardinality(int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
	}

	boolean validateIndex(int index) {
		if (lower == -1) {
			return index == upper;
		}
		return lower <= index && index <= upper;
	}
}
