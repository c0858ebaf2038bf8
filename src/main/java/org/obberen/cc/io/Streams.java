package org.obberen.cc.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {
	/**
	 * A one-byte read done through the array read, for streams that only implement that one.
	 */
	public static int read1(InputStream in) throws IOException {
		byte[] b = new byte[1];
		int n;
		while ((n = in.read(b, 0, 1)) == 0);
		return n < 0 ? -1 : b[0] & 0xFF;
	}
	public static long skipAll(InputStream in) throws IOException {
		return consumeAll(in);
	}
	/**
	 * Skips by reading, for streams whose skip cannot be trusted; stops early at the end.
	 */
	public static long skipWithReads(InputStream in, long n) throws IOException {
		byte[] buf = new byte[(int) Math.min(Math.max(n, 1), 8192)];
		long done = 0;
		while (done < n) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n - done));
			if (r < 0) break;
			done += r;
		}
		return done;
	}
	public static long consumeAll(InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int r;
		while ((r = in.read(buf)) >= 0) done += r;
		return done;
	}
	public static long copy(int bufsize, InputStream in, OutputStream out)
		throws IOException
	{
		byte[] buf = new byte[bufsize];
		long done = 0;
		int r;
		while ((r = in.read(buf)) >= 0) {
			out.write(buf, 0, r);
			done += r;
		}
		return done;
	}
	public static int readFully(InputStream in, byte[] bs) throws IOException {
		return readFully(in, bs, 0, bs.length);
	}
	/**
	 * Gives the count read, which is less than len only at the end of the stream.
	 */
	public static int readFully(InputStream in, byte[] bs, int off, int len)
		throws IOException
	{
		int done = 0;
		while (done < len) {
			int r = in.read(bs, off + done, len - done);
			if (r < 0) break;
			done += r;
		}
		return done;
	}
	/**
	 * Gives -1 when both streams hold the same bytes, else the position of the first difference.
	 */
	public static long cmp(InputStream a, InputStream b) throws IOException {
		byte[] ba = new byte[8192], bb = new byte[8192];
		long pos = 0;
		while (true) {
			int na = readFully(a, ba), nb = readFully(b, bb);
			int n = Math.min(na, nb);
			for (int i = 0; i < n; i++)
				if (ba[i] != bb[i]) return pos + i;
			if (na != nb) return pos + n;
			if (na < ba.length) return -1;
			pos += na;
		}
	}
}
