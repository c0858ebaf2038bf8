package org.obberen.comp.trans;

import java.io.IOException;
import java.io.InputStream;

import org.obberen.cc.io.Ahead;

/**
 * A stepwise decoder that keeps its output in a buffer of its own: setInput feeds it, and
 * getOutputBuffer shows what is ready to be taken.
 */
public interface OutBufferedFilter {

	/* expectedAction bits */

	/** setInput is wanted. */
	int INPUT = 1;
	/** The data may end here, so end() may be called. */
	int END = 2;
	/** getOutputBuffer has, or makes, output. */
	int OUTPUT = 4;
	/** More output may follow without more input. */
	int MORE = 8;

	void reset();

	/**
	 * What the filter waits for, as a set of the bits above; 0 once it has ended.
	 */
	int expectedAction();

	/**
	 * Takes up to len bytes and gives the count taken; bytes not taken must be offered again.
	 */
	int setInput(byte[] bs, int off, int len) throws FilterException;

	/**
	 * Output shorter than this is better left to grow before it is taken; 0 takes any.
	 */
	int outputBufferSizeThreshold();

	FilterBuffer getOutputBuffer() throws FilterException;

	long getTotalIn();
	long getTotalOut();

	void flush();
	/**
	 * Tells the filter that no more input will come.
	 */
	void end();
	/**
	 * True once the data has ended and all the output has been taken.
	 */
	boolean ended();

	/**
	 * Bytes taken by setInput but held unused, past the end of the data once the filter has
	 * ended; retrieveAhead copies them from offset aoff on.
	 */
	int aheadBytes();
	int retrieveAhead(int aoff, byte[] bs, int off, int len);

	public abstract class Skeleton
		implements OutBufferedFilter
	{
		public int outputBufferSizeThreshold() {
			return 0;
		}
		public void flush() {
		}
	}

	/**
	 * Decodes a base stream through a filter, reading the base insize bytes at a time. Online,
	 * a read of 0 from the base means that no data is there yet, and is passed on as 0.
	 */
	public class Input
		extends Ahead.FilterInputStream
	{
		protected final OutBufferedFilter filter;
		protected final boolean online;
		protected final byte[] buf;
		protected int next, end;
		protected boolean baseEnded;

		public Input(
			OutBufferedFilter filter, InputStream base, boolean online, int insize)
		{
			super(base);
			this.filter = filter;
			this.online = online;
			this.buf = new byte[insize];
		}

		@Override
		public int read(byte[] bs, int off, int len)
			throws IOException
		{
			if (len == 0)
				return 0;
			while (true) {
				FilterBuffer ob = filter.getOutputBuffer();
				int n = Math.min(ob.remaining(), len);
				if (n > 0) {
					System.arraycopy(ob.data(), ob.position(), bs, off, n);
					ob.shift(n);
					return n;
				}
				if (filter.ended())
					return -1;
				int action = filter.expectedAction();
				if ((action & INPUT) == 0) {
					if ((action & OUTPUT) != 0)
						continue;
					throw new FilterStateException(
						"Filter expects nothing but has not ended: " + filter);
				}
				if (next == end) {
					if (baseEnded) {
						filter.end();
						continue;
					}
					int r = in.read(buf, 0, buf.length);
					if (r < 0) {
						baseEnded = true;
						continue;
					}
					if (r == 0 && online)
						return 0;
					next = 0;
					end = r;
				}
				next += filter.setInput(buf, next, end - next);
			}
		}

		public int aheadBytes() {
			return end - next + filter.aheadBytes();
		}

		public String toString() {
			return "OutBufferedFilter.Input[" + filter
				+ ", buffered: " + (end - next) + "]";
		}
	}
}
