package org.obberen.cc.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most limit bytes of its base. When strict, a base that ends before the limit is an
 * error (EOFException) instead of a short stream.
 */
public class LimitedInputStream
	extends FilterInputStream
{
	protected long left;
	protected final boolean strict;

	public LimitedInputStream(InputStream in, long limit, boolean strict) {
		super(in);
		this.left = limit;
		this.strict = strict;
	}

	public int read() throws IOException {
		return Streams.read1(this);
	}
	public int read(byte[] bs, int off, int len) throws IOException {
		if (left <= 0) return -1;
		int n = in.read(bs, off, (int) Math.min(len, left));
		if (n < 0) {
			if (strict) throw new EOFException(
				"Stream ended " + left + " bytes before its limit");
			return -1;
		}
		left -= n;
		return n;
	}
	public long skip(long n) throws IOException {
		long s = in.skip(Math.min(n, left));
		left -= s;
		return s;
	}
	public int available() throws IOException {
		return (int) Math.min(in.available(), left);
	}
	public boolean markSupported() {
		return false;
	}
}
