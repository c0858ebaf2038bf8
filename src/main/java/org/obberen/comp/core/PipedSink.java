package org.obberen.comp.core;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A writer of coded data onto an output stream.
 */
public abstract class PipedSink implements Flushable, Closeable {
	protected final OutputStream out;

	public PipedSink(OutputStream out) {
		this.out = out;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
