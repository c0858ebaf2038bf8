package org.obberen.cc.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class XMessageDigest {
	/**
	 * Feeds md with all of in, and gives the count of bytes read.
	 */
	public static long update(MessageDigest md, InputStream in) throws IOException {
		byte[] buf = new byte[16 * 1024];
		long n = 0;
		int r;
		while ((r = in.read(buf)) >= 0) {
			md.update(buf, 0, r);
			n += r;
		}
		return n;
	}
}
