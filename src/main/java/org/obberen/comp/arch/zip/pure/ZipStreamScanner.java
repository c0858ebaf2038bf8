/*
 * Feeds ZipScanner from a sequential InputStream. load reads into the unused part of bbuf and
 * advances its position, and there is no seeking.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.io.InputStream;

public class ZipStreamScanner extends ZipScanner {
	protected final InputStream in;

	public ZipStreamScanner(InputStream in) {
		this(in, DEFAULT_INITIAL_BUFFER_SIZE);
	}

	public ZipStreamScanner(InputStream in, int initialBufferSize) {
		super(initialBufferSize);
		this.in = in;
	}

	public void close() throws IOException {
		in.close();
	}

	@Override
	protected int load() throws IOException {
		// Returns -1 at end of stream, which ends ZipScanner.read's fill loop.
		int r = in.read(buf, bbuf.position(), bbuf.remaining());
		if(r > 0) bbuf.position(bbuf.position() + r);
		return r;
	}
}
