/*
 * Spies are told of the bytes that pass through a stream. Input wraps a base stream and reports
 * each positive read count and each skip count to one spy. Hub passes each event on to several
 * spies, and Counter adds up bytes read and skipped. InputContent skips by reading, so a spy sees
 * those bytes as reads. The one-byte read goes through Streams.read1 into the array read, so an
 * Input's spy only ever gets the array event, never read(int).
 */
package org.obberen.cc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Told of the bytes that pass through a stream.
 */
public interface StreamSpy {
	void read(int b) throws IOException;
	void read(byte[] b, int off, int len) throws IOException;
	void written(int b) throws IOException;
	void written(byte[] b, int off, int len) throws IOException;
	void skipped(long n) throws IOException;
	void close() throws IOException;

	/**
	 * Counts the bytes read or skipped.
	 */
	public class Counter implements StreamSpy {
		/**
		 * Only counts what it is told: after a 10-byte read and a 5-byte skip it holds 15.
		 */
		protected long read = 0;

		public long getBytesRead() {
			return read;
		}
		public void read(int b) {
			read++;
		}
		public void read(byte[] b, int off, int len) {
			// Input passes the count actually read as len, not the count asked for.
			read += len;
		}
		public void written(int b) {
		}
		public void written(byte[] b, int off, int len) {
		}
		public void skipped(long n) {
			read += n;
		}
		public void close() {
		}
	}

	/**
	 * Passes every event to each of its spies, in order.
	 */
	public class Hub implements StreamSpy {
		protected final StreamSpy[] spies;

		public Hub(StreamSpy[] spies) {
			this.spies = spies;
		}
		/**
		 * An exception from one spy stops the loop, so later spies miss that event.
		 */
		public void read(int b) throws IOException {
			for (StreamSpy s : spies) s.read(b);
		}
		public void read(byte[] b, int off, int len) throws IOException {
			for (StreamSpy s : spies) s.read(b, off, len);
		}
		public void written(int b) throws IOException {
			for (StreamSpy s : spies) s.written(b);
		}
		public void written(byte[] b, int off, int len) throws IOException {
			for (StreamSpy s : spies) s.written(b, off, len);
		}
		public void skipped(long n) throws IOException {
			for (StreamSpy s : spies) s.skipped(n);
		}
		public void close() throws IOException {
			for (StreamSpy s : spies) s.close();
		}
	}

	/**
	 * Tells its spy of the bytes read and of the counts skipped.
	 */
	public class Input extends FilterInputStream {
		protected final StreamSpy spy;

		public Input(InputStream in, StreamSpy spy) {
			super(in);
			this.spy = spy;
		}
		public int read() throws IOException {
			return Streams.read1(this);
		}
		public int read(byte[] bs, int off, int len) throws IOException {
			int n = in.read(bs, off, len);
			// An end (-1) or an empty read (0) is not reported.
			if (n > 0) spy.read(bs, off, n);
			return n;
		}
		public long skip(long n) throws IOException {
			long s = in.skip(n);
			if (s > 0) spy.skipped(s);
			return s;
		}
		public boolean markSupported() {
			return false;
		}
		public void close() throws IOException {
			try {
				in.close();
			}
			finally {
				spy.close();
			}
		}
	}

	/**
	 * Like Input, but skips by reading, so the spy sees every byte.
	 */
	public class InputContent extends Input {
		public InputContent(InputStream in, StreamSpy spy) {
			super(in, spy);
		}
		public long skip(long n) throws IOException {
			// The buffer holds between 1 and 4096 bytes. For n = 10000 the reads ask for 4096,
			// 4096 and then 1808. An end or a read of 0 stops early, so the result may be less
			// than n, and n <= 0 gives 0.
			byte[] buf = new byte[(int) Math.min(Math.max(n, 1), 4096)];
			long done = 0;
			while (done < n) {
				int r = read(buf, 0, (int) Math.min(buf.length, n - done));
				if (r <= 0) break;
				done += r;
			}
			return done;
		}
	}
}
