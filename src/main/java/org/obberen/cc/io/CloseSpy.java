package org.obberen.cc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Told when a stream is closed; closing the stream is left to the spy, so that it can act before
 * and after.
 */
public interface CloseSpy {
	void close(InputStream in) throws IOException;

	/**
	 * The spy that just closes the stream; subclasses add what must follow.
	 */
	public static class Close implements CloseSpy {
		public void close(InputStream in) throws IOException {
			in.close();
		}
	}

	/**
	 * A stream whose close goes to its spy with the wrapped stream.
	 */
	public static class Input extends FilterInputStream {
		protected final CloseSpy spy;

		public Input(InputStream in, CloseSpy spy) {
			super(in);
			this.spy = spy;
		}

		@Override
		public void close() throws IOException {
			spy.close(in);
		}
	}
}
