package org.obberen.cc.util;

public class XArray {
	/**
	 * The first n bytes of bs: bs itself when it is that long, else a copy.
	 */
	public static byte[] adjust(byte[] bs, int n) {
		if (bs.length == n) return bs;
		byte[] r = new byte[n];
		System.arraycopy(bs, 0, r, 0, Math.min(n, bs.length));
		return r;
	}
}
