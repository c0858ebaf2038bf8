/*
 * Decodes a byte array with the given charset into a new String.
 */
package org.obberen.cc.lang;

import java.nio.charset.Charset;

public class XString {
	public static String newInstance(byte[] bs, Charset cs) {
		return new String(bs, cs);
	}
}
