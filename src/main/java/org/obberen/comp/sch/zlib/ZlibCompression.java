/*
 * Deflate compression in two halves. compression wraps the base stream in a DeflaterOutputStream
 * over a new Deflater. decompression hands a new Inflating filter to Transform.Buffered with
 * DEFAULT_INPUT_BUFFER_SIZE. Both read level and wrapped from a Configuration cloned at
 * construction. Inflating keeps its own copy of the latest input and a 32 KiB output window;
 * getOutputBuffer inflates into that window only once it is empty, and pending records whether the
 * Inflater may still give output without new input.
 */
package org.obberen.comp.sch.zlib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.obberen.comp.trans.Compression;
import org.obberen.comp.trans.FilterBuffer;
import org.obberen.comp.trans.FilterEndedException;
import org.obberen.comp.trans.FilterException;
import org.obberen.comp.trans.FilterStateException;
import org.obberen.comp.trans.OutBufferedFilter;
import org.obberen.comp.trans.Transform;

/**
 * Deflate through java.util.zip, wrapped in the zlib header and checksum or raw. Either way the
 * data has an end that a reader finds by itself.
 */
public class ZlibCompression
	extends Compression
{
	public static final int DEFAULT_INPUT_BUFFER_SIZE = 4096;
	/**
	 * 0x8000 is 32768 bytes, used for the deflater's output buffer and for the Inflating output
	 * window.
	 */
	protected static final int BUFFER_SIZE = 0x8000;

	protected final Configuration conf;

	public ZlibCompression(Configuration conf) {
		this.conf = conf.clone();
	}

	public Transform compression() {
		return new Transform() {
			/**
			 * flush() makes all that was written decodable.
			 */
			public OutputStream output(OutputStream base) {
				// The nowrap flag of Deflater is the opposite of wrapped: false writes the zlib
				// header and checksum, true writes raw deflate.
				final Deflater def = new Deflater(conf.level, !conf.wrapped);
				// The last argument turns on sync flush, which is what lets flush() push complete
				// blocks to the base.
				return new DeflaterOutputStream(base, def, BUFFER_SIZE, true) {
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							// Frees the Deflater's native memory even when finishing or closing
							// the base throws, since DeflaterOutputStream does not end a Deflater
							// it was given.
							def.end();
						}
					}
				};
			}
		};
	}

	public Transform decompression() {
		return new Transform.Buffered(DEFAULT_INPUT_BUFFER_SIZE) {
			protected OutBufferedFilter newFilter() {
				return new Inflating(conf.wrapped);
			}
		};
	}

	public Configuration getConfiguration() {
		return conf.clone();
	}

	public static class Configuration
		implements Compression.Configuration<ZlibCompression>, Cloneable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Final, so a clone keeps it and only the level can change after construction.
		 */
		protected final boolean wrapped;
		protected int level = Deflater.DEFAULT_COMPRESSION;

		public Configuration(boolean wrapped) {
			this.wrapped = wrapped;
		}

		/**
		 * 0 (store) to 9 (best), or -1 for the default.
		 */
		public void setLevel(int level) {
			// -1 is Deflater.DEFAULT_COMPRESSION, so the default level passes this check.
			if (level < -1 || level > 9)
				throw new IllegalArgumentException(
					"Zlib level out of -1..9: " + level);
			this.level = level;
		}

		public ZlibCompression newInstance() {
			return new ZlibCompression(this);
		}

		public Configuration clone() {
			try {
				return (Configuration) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * An Inflater as an OutBufferedFilter. Input is copied, so what setInput takes is kept; the
	 * bytes past the end of the data stay in the Inflater and are the ahead bytes.
	 */
	protected static class Inflating
		extends OutBufferedFilter.Skeleton
	{
		protected final Inflater inf;
		protected byte[] in = new byte[0];
		protected int inlen;
		protected final byte[] out = new byte[BUFFER_SIZE];
		protected int opos, olim;
		/**
		 * The Inflater may give output without more input.
		 */
		protected boolean pending;
		protected boolean ended;
		protected final FilterBuffer outbuff = new FilterBuffer.Skeleton() {
				public byte[] data() { return out; }
				public int position() { return opos; }
				public int limit() { return olim; }
				public void shift(int n) { opos += n; }
			};

		protected Inflating(boolean wrapped) {
			inf = new Inflater(!wrapped);
		}

		public void reset() {
			inf.reset();
			opos = olim = inlen = 0;
			pending = ended = false;
		}

		/**
		 * Example: after setInput the window is empty and pending is true, so OUTPUT | MORE makes
		 * the caller call getOutputBuffer, which inflates. If the Inflater then needs input and
		 * the window is not full, pending turns false, and once the window is taken INPUT | END
		 * asks for more bytes.
		 */
		public int expectedAction() {
			if (opos < olim || pending && !inf.finished())
				return OUTPUT | MORE;
			if (inf.finished() || ended)
				return 0;
			return INPUT | END;
		}

		public int setInput(byte[] bs, int off, int len)
			throws FilterException
		{
			if (inf.finished() || ended)
				throw new FilterEndedException();
			// While the Inflater still holds unread input, nothing is taken, and the caller must
			// offer the bytes again.
			if (!inf.needsInput())
				return 0;
			// The copy buffer only grows; a shorter len reuses it, with inlen marking its valid
			// part.
			if (in.length < len)
				in = new byte[len];
			// The Inflater keeps reading from the array it is given until that input is used up,
			// and the caller may reuse its own buffer meanwhile.
			System.arraycopy(bs, off, in, 0, len);
			inlen = len;
			inf.setInput(in, 0, len);
			pending = true;
			return len;
		}

		public FilterBuffer getOutputBuffer()
			throws FilterException
		{
			// Inflates only once the window is used up, so bytes not yet taken are never
			// overwritten.
			if (opos == olim && pending && !inf.finished()) {
				try {
					opos = 0;
					olim = inf.inflate(out);
				} catch (DataFormatException e) {
					throw new FilterStateException("Bad zlib data: " + e.getMessage());
				}
				if (inf.needsDictionary())
					throw new FilterStateException("Zlib data asks for a dictionary");
				// A full window may mean more output is waiting, and an Inflater that still has
				// input may give more as well.
				pending = olim == out.length || !inf.needsInput();
			}
			return outbuff;
		}

		public long getTotalIn() {
			return inf.getBytesRead();
		}
		public long getTotalOut() {
			return inf.getBytesWritten();
		}

		public void end() {
			ended = true;
		}
		public boolean ended() {
			// Finished data still counts as not ended while the window holds untaken bytes.
			return (inf.finished() || ended) && opos == olim;
		}

		public int aheadBytes() {
			// Once the Inflater has finished, getRemaining counts the bytes after the end of the
			// deflate data in the last input.
			return inf.getRemaining();
		}
		public int retrieveAhead(int aoff, byte[] bs, int off, int len) {
			int remaining = inf.getRemaining();
			int tocopy = Math.min(remaining - aoff, len);
			// The remaining bytes are the tail of the last copied input, so they start at inlen -
			// remaining. Example: inlen 100, 30 remaining and aoff 10 copy from index 80, min(20,
			// len) bytes.
			System.arraycopy(in, inlen - remaining + aoff, bs, off, tocopy);
			return tocopy;
		}

		public String toString() {
			return "ZlibCompression.Inflating[in: " + inf.getBytesRead()
				+ ", out: " + inf.getBytesWritten()
				+ (inf.finished() ? ", finished" : "") + "]";
		}
	}
}
