/*
 * Stream spy that feeds every byte read or written through it into one Hasher, so a stream's
 * content is hashed as it passes.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;

import org.obberen.cc.io.StreamSpy;

public class HashingSpy
	implements StreamSpy
{
	/* State */

	protected final Hasher hasher;

	/* Constructor */

	public HashingSpy(Hasher hasher) {
		this.hasher = hasher;
	}

	/* StreamSpy */

	public void read(int b)
		throws IOException
	{
		hasher.update(b);
	}

    public void read(byte[] b, int off, int len)
		throws IOException
	{
		hasher.update(b, off, len);
	}

    public void written(int b)
		throws IOException
	{
		hasher.update(b);
	}

    public void written(byte[] b, int off, int len)
		throws IOException
	{
		hasher.update(b, off, len);
	}

    public void skipped(long n)
		throws IOException
	{
		// Skipped bytes would never reach the hasher, so a skip is reported as an IOException
		// instead of being allowed through.
		throw new IOException(
			"Internal error: this method should never be called because"+
			" skip is implemented with reads");
	}

    /**
     * Closing leaves the hasher alone, so its hash can still be read afterwards.
     */
    public void close() {}
}
