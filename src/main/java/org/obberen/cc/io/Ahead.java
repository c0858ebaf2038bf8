package org.obberen.cc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that reads its base in blocks and so may take bytes that lie past the end of its own
 * data.
 */
public interface Ahead {

	/**
	 * Bytes taken from the base stream that lie past the end of this stream's data. Meaningful
	 * once this stream has returned -1.
	 */
	int aheadBytes();

	/**
	 * A decoding stream over a base stream. Subclasses give read(byte[], int, int); the single
	 * byte read and skip go through it. Closing closes the base.
	 */
	public abstract class FilterInputStream
		extends java.io.FilterInputStream
		implements Ahead
	{
		protected FilterInputStream(InputStream base) {
			super(base);
		}

		@Override
		public abstract int read(byte[] bs, int off, int len)
			throws IOException;

		@Override
		public int read() throws IOException {
			return Streams.read1(this);
		}

		@Override
		public long skip(long n) throws IOException {
			// A read that returns 0 (an online base with no data yet) ends the skip early.
			byte[] buf = new byte[(int) Math.min(Math.max(n, 1), 4096)];
			long done = 0;
			while (done < n) {
				int r = read(buf, 0, (int) Math.min(buf.length, n - done));
				if (r <= 0) break;
				done += r;
			}
			return done;
		}

		@Override
		public int available() throws IOException {
			return 0;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
