/*
 * Compares two ints as -1, 0 or 1, with no subtraction to overflow.
 */
package org.obberen.cc.util;

public class Comparations {
	public static int cmp(int a, int b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}
}
