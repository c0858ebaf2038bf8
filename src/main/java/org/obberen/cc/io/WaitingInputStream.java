package org.obberen.cc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands for a stream that is not available yet: reads give 0 until delegate() gives the stream,
 * and then go to it.
 */
public abstract class WaitingInputStream
	extends InputStream
{
	protected InputStream delegate;

	/**
	 * The stream to read, or null while it is not available.
	 */
	protected abstract InputStream delegate() throws IOException;

	protected boolean ready() throws IOException {
		if (delegate == null) delegate = delegate();
		return delegate != null;
	}
	public int read() throws IOException {
		return Streams.read1(this);
	}
	public int read(byte[] bs, int off, int len) throws IOException {
		return ready() ? delegate.read(bs, off, len) : 0;
	}
	public long skip(long n) throws IOException {
		return ready() ? delegate.skip(n) : 0;
	}
	public void close() throws IOException {
		if (delegate != null) delegate.close();
	}
}
