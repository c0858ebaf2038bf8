package org.obberen.cc.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Reads a file from an offset on, through its channel at absolute positions, so the file pointer
 * and other readers of the same file are not disturbed. Positions count from the offset. Closing
 * leaves the file open, as it belongs to the caller.
 */
public class RAFInputStream
	extends SeekableInputStream
{
	protected final RandomAccessFile file;
	protected final long offset;
	protected long position;

	public RAFInputStream(RandomAccessFile file, long offset) {
		this.file = file;
		this.offset = offset;
		this.position = 0;
	}

	public int read() throws IOException {
		return Streams.read1(this);
	}
	public int read(byte[] bs, int off, int len) throws IOException {
		if (len == 0) return 0;
		int n = file.getChannel().read(
			ByteBuffer.wrap(bs, off, len), offset + position);
		if (n > 0) position += n;
		return n;
	}
	public long skip(long n) throws IOException {
		long s = Math.max(0, Math.min(n, file.length() - offset - position));
		position += s;
		return s;
	}
	public long position() {
		return position;
	}
	public void seek(long position) {
		this.position = position;
	}
	public void close() {
	}
}
