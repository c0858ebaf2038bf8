package org.obberen.cc.xv;

import java.nio.charset.Charset;

/**
 * Strings made from values.
 */
public class StringXV {
	/**
	 * Decodes len bytes of bs from off with the charset cs.
	 */
	public static String newInstance(byte[] bs, int off, int len, Charset cs) {
		return new String(bs, off, len, cs);
	}
}
