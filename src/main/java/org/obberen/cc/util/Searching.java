package org.obberen.cc.util;

import java.util.Arrays;

public class Searching {
	/**
	 * The index of key in the sorted range from..to of a, or -(insertion point)-1 when absent.
	 */
	public static int binarySearch(long[] a, int from, int to, long key) {
		return Arrays.binarySearch(a, from, to, key);
	}
}
