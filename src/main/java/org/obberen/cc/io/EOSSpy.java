package org.obberen.cc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Told when a stream reaches its end; what it returns is what the read gives instead of -1: -1
 * to end, 0 for nothing yet, or a count of bytes it put in bs.
 */
public interface EOSSpy {
	int eos(byte[] bs, int off, int len) throws IOException;

	/**
	 * Hides the end: a read at the end gives 0, as more may come.
	 */
	public class Hide implements EOSSpy {
		public int eos(byte[] bs, int off, int len) {
			return 0;
		}
	}

	public class Input extends FilterInputStream {
		protected final EOSSpy spy;

		protected Input(InputStream in, EOSSpy spy) {
			super(in);
			this.spy = spy;
		}
		/**
		 * The spy is asked at every end the base gives, not only at the first.
		 */
		public static Input always(InputStream in, EOSSpy spy) {
			return new Input(in, spy);
		}

		public int read() throws IOException {
			return Streams.read1(this);
		}
		public int read(byte[] bs, int off, int len) throws IOException {
			int n = in.read(bs, off, len);
			return n < 0 ? spy.eos(bs, off, len) : n;
		}
		public boolean markSupported() {
			return false;
		}
	}
}
