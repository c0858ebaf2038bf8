package org.obberen.cc.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.obberen.cc.io.Streams;

public class XMessageDigest {
	/**
	 * Feeds md with all of in, and gives the count of bytes read.
	 */
	public static long update(MessageDigest md, InputStream in) throws IOException {
		return Streams.consumeAll(new DigestInputStream(in, md));
	}
}
