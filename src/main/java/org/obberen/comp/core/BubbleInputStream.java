/*
 * Buffers the bytes of one logical stream, identified by id, within a BubblingInput group. When
 * its buffer is empty and the end has not been marked, a read calls group.request(this) and then
 * serves whatever load has appended. endReached stops further requests. A read returns -1 when
 * nothing is buffered after that step. Closing does nothing to the group.
 */
package org.obberen.comp.core;

import java.io.IOException;
import java.io.InputStream;

public class BubbleInputStream extends InputStream {
	public static final int DEFAULT_SIZE = 1024;

	protected final BubblingInput group;
	protected final int id;

	protected boolean ended;
	protected byte[] buffer;
	protected int first;
	protected int used;

	protected BubbleInputStream(BubblingInput group, int id) {
		this.group = group;
		this.id = id;

		ended = false;
		buffer = new byte[DEFAULT_SIZE];
		first = 0;
		used = 0;
	}

	@Override
	public int read() throws IOException {
		ensureData();
		// Returns -1 when the request added no bytes, even if the end has not been marked.
		return first==used ? -1 : buffer[first++]&0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		ensureData();

		if(first==used) return -1;

		int tocopy = Math.min(used-first, len);
		System.arraycopy(buffer, first, b, off, tocopy);
		first += tocopy;
		return tocopy;
	}

	@Override
	public void close() throws IOException {
		/* Nothing, the actual stream is not this one */
	}

	public int getId() {
		return id;
	}

	protected void ensureData() throws IOException {
		if(first<used || ended) return;

		group.request(this);
	}

	protected void load(byte[] data, int off, int len) {
		int tail = buffer.length-used;
		// When the tail is too small, unread bytes are moved to the front if that frees enough
		// room. Otherwise the buffer grows to max(2×length, unread+len). For example, a 1024-byte
		// buffer with first=1000, used=1020 and len=50 is compacted to hold 20 unread bytes, then
		// 70.
		if(len > tail) {
			int total = used-first;

			if(len <= tail+first) {
				System.arraycopy(buffer, first, buffer, 0, total);
			}
			else {
				int newsize = Math.max(2*buffer.length, total+len);
				byte[] newbuffer = new byte[newsize];
				System.arraycopy(buffer, first, newbuffer, 0, total);
				buffer = newbuffer;
			}
			first = 0;
			used = total;
		}

		System.arraycopy(data, off, buffer, used, len);
		used += len;
	}

	protected void endReached() {
		ended = true;
	}

}
