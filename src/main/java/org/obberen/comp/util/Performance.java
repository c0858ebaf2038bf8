package org.obberen.comp.util;

public class Performance {
	/**
	 * The share of the original size that compression saved: 0.75 when 100 bytes became 25. It
	 * is 0 for an empty or unknown original size.
	 */
	public static double savings(long uncompressed, long compressed) {
		return uncompressed <= 0 ? 0 : 1 - (double) compressed / uncompressed;
	}
}
