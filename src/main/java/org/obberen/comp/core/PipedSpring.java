package org.obberen.comp.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader of coded data from an input stream.
 */
public abstract class PipedSpring implements Closeable {
	protected final InputStream in;

	public PipedSpring(InputStream in) {
		this.in = in;
	}

	public void close() throws IOException {
		in.close();
	}
}
