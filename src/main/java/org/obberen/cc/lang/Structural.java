/*
 * Byte-array helpers that use java.util.Arrays, plus a lowercase hex encoding.
 */
package org.obberen.cc.lang;

import java.util.Arrays;

/**
 * Comparison and printing of arrays by their content.
 */
public class Structural {
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
	public static String toHexString(byte[] bs) {
		StringBuilder sb = new StringBuilder(2 * bs.length);
		for (byte b : bs) {
			// The high nibble comes first and is masked to undo sign extension, so byte -1 gives
			// "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
	public static String toString(byte[] bs) {
		return Arrays.toString(bs);
	}
}
