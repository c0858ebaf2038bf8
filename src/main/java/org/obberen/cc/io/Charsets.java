package org.obberen.cc.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Charsets {
	/**
	 * Charsets that every Java platform has.
	 */
	public static class Required {
		public static final Charset UTF8 = StandardCharsets.UTF_8;
		public static final Charset ASCII = StandardCharsets.US_ASCII;
	}
	/**
	 * The code page of zip names and comments that lack the UTF-8 flag.
	 */
	public static final Charset CP437 = Charset.forName("IBM437");
	public static String latin1(byte[] bs) {
		return new String(bs, StandardCharsets.ISO_8859_1);
	}
}
