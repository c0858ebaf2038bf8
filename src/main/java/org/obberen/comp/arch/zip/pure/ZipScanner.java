package org.obberen.comp.arch.zip.pure;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/** A class offering an API to easily read Zip structures */
public abstract class ZipScanner {

	public static final int MASK_USHORT = 65535;
	public static final long MASK_UINT = Zip.MAX_UINT;
	
	public static final int DEFAULT_INITIAL_BUFFER_SIZE = 16*1024;

	protected byte[] buf;
	protected ByteBuffer bbuf;
	/**
	 * File offset of buf[0]. Unread bytes are buf[position, limit), so offset() is the position of
	 * the next byte.
	 */
	protected long bufStart;

	public ZipScanner(int initialBufferSize) {
		buf = new byte[initialBufferSize];
		
		// Starts empty, so the first read triggers a load.
		bbuf = ByteBuffer.wrap(buf, 0, 0);			// pos = 0, limit = 0
		bbuf.order(ByteOrder.LITTLE_ENDIAN);	// buf[0, initialBufferSize-1], pos = limit = 0
		
		bufStart = 0L;
	}

	public long offset() {
		return bufStart + bbuf.position();
	}

	public short sshort() throws IOException {
		ensure(2);
		return bbuf.getShort();
	}

	public int ushort() throws IOException {
		return sshort() & MASK_USHORT;
	}

	public int sint() throws IOException {
		ensure(4);
		return bbuf.getInt();
	}

	/**
	 * Masks off sign extension: -1 becomes 4294967295.
	 */
	public static long uint(int n) {
		return n&MASK_UINT;
	}

	public long uint() throws IOException {
		return uint(sint());
	}
	
	public long slong() throws IOException {
		ensure(8);
		return bbuf.getLong();
	}

	public byte[] fullyRaw(int size) throws IOException {
		byte[] data = new byte[size];
		fully(data);
		return data;
	}

	/**
	 * Gives null for zero or negative sizes, not an empty array.
	 */
	public byte[] fullyRawNull(int size) throws IOException {
		return size <= 0 ? null : fullyRaw(size);
	}

	public void fully(byte[] bs) throws IOException {
		fully(bs, 0, bs.length);
	}

	public void fully(byte[] bs, int off, int len) throws IOException {
		ensure(len);
		bbuf.get(bs, off, len);
	}
	
	public void skip(int n) throws IOException {
		ensure(n);
		bbuf.position(bbuf.position()+n);
	}

	/**
	 * The inflater reads straight from buf, and every buffered byte is marked consumed. buf must
	 * not be refilled before unload is called.
	 */
	public int load(Inflater inf) throws IOException {
		ensure(1);
		int n = bbuf.remaining();

		if(n == 0) return 0;

		inf.setInput(buf, bbuf.position(), n);
		bbuf.position(bbuf.limit());
		return n;
	}
	
	/**
	 * Rewinds over the bytes the inflater did not use. This is only valid if nothing was read
	 * since load.
	 */
	public void unload(Inflater inf) throws IOException {
		int r = inf.getRemaining();
		if(bbuf.position() < r)
			throw new ZipException("An inflater returned more data than given in the last input");
		
		bbuf.position(bbuf.position()-r);
	}

	/**
	 * Discards the unread bytes too; bufStart moves past the whole loaded window.
	 */
	public void clear() {
		bufStart = bufStart+bbuf.limit();
		bbuf.position(0);
		bbuf.limit(0);
	}

	public void ensure(int size) throws IOException {
		if(needed(size) < size)
			throw new EOFException();
	}

	/**
	 * Returns what is buffered, which can be less than size at the end of input.
	 */
	public int needed(int size) throws IOException {
		if(bbuf.remaining()<size) {
			read(size);
		}
		
		return bbuf.remaining();
	}

	/**
	 * Unread bytes move to buf[0], growing to max(2 * length, size) when needed. For example,
	 * asking 20000 of a 16 KiB buffer makes it 32768. Loading stops once size bytes are present or
	 * load returns zero or less.
	 */
	public void read(int size) throws IOException {
		int bufoff = bbuf.position();

		if (buf.length>=size) {
			bbuf.compact(); // pos = remaining(); limit = capacity()
			// buf[0, remaining()[
		}
		else {
			// copy data from the previous buffer and change for a new bigger one
			int newSize = Math.max(2*buf.length, size);
			byte[] newBuf = new byte[newSize];
			
			int remain = bbuf.remaining();
			bbuf.get(newBuf, 0, remain);

			buf = newBuf;
			bbuf = ByteBuffer.wrap(newBuf, remain, newSize-remain);
				// pos = remaining(); limit = capacity()
			bbuf.order(ByteOrder.LITTLE_ENDIAN);
		}

		// Unread data now starts at the buffer beginning
		bufStart += bufoff;

		int r;
		do {
			r = load();
			// pos = limit where new data were loaded
		} while(r > 0 && bbuf.position() < size);

		bbuf.flip(); // pos = 0, limit = loaded data
	}

	/**
	 * Reads more data into bbuf starting at its position; returns the number
	 * of bytes read, or -1 at the end of the input
	 */
	protected abstract int load() throws IOException;
}
