/*
 * Splits the bytes written to it into chunks written to out. Each chunk is prefixed with a header
 * carrying this stream's id and the chunk length minus one. Data collects in buffer after EMPTY
 * reserved bytes, and bubble0 writes the header built just before the data, so the chunk goes out
 * in a single write. Writes larger than the buffer bypass it. close flushes the last chunk and
 * appends a 0 byte followed by the id. After close, out is null, so write, flush and bubble throw
 * while close returns quietly.
 */
package org.obberen.comp.core;

import java.io.IOException;
import java.io.OutputStream;

public class BubbleOutputStream extends OutputStream {

	public static final int DEFAULT_SIZE = 1024;
	public static final int MAX_SIZE  = 1<<16;
	public static final int MAX_ID    = 126;
	public static final int MAX_SHORT_SIZE = 1<<12;
	public static final int MAX_SHORT_ID   = 7;

	/**
	 * The number of bytes reserved in front of the data, enough for the longer three-byte header.
	 */
	private static final int EMPTY	   = 3;

	protected OutputStream out;

	protected final int id;
	protected final byte[] buffer;
	protected int used;


	public BubbleOutputStream(OutputStream out, int id, int bufferSize) {
		if(out==null)
			throw new IllegalArgumentException("null underlaying output stream");

		if(id<0 || MAX_ID<id)
			throw new IllegalArgumentException("Id ("+id+") out of range");

		if(bufferSize>MAX_SIZE)
			throw new IllegalArgumentException("Max buffer size ("+MAX_SIZE+") exceeded ("+bufferSize+")");

		// A zero or negative size selects DEFAULT_SIZE.
		int realSize = bufferSize<=0?DEFAULT_SIZE : bufferSize;

		this.out = out;
		this.id = id;

		// The first three bytes are used to store bubble's header
		// So that we can later set the length and the optional flags
		// When filled the stream is send directly
		// There are two forms of headers, a long version (three bytes)
		// and a short one (two bytes). See fillHeader for details

		buffer = new byte[EMPTY+realSize];
		used = EMPTY;
	}

	public BubbleOutputStream(OutputStream out, int id) {
		this(out, id, DEFAULT_SIZE);
	}

	@Override
	public void write(int b) throws IOException {
		checkOpen(true, "write");

		ensureSpace();
		buffer[used++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkOpen(true, "write");

		int i = off;
		int remain = len;

		// Tops up or sends the partly filled buffer first, so bytes keep their order before any
		// direct chunk.
		if(used!=EMPTY) {
			if(used==buffer.length)
				bubble0();
			else {
				int tocopy = Math.min(remain, buffer.length-used);

				System.arraycopy(b, off, buffer, used, tocopy);
				used += tocopy;

				i += tocopy;
				remain -= tocopy;

				if(used==buffer.length && remain>0)
					bubble0();
			}
		}

		int bufferSize = buffer.length-EMPTY;

		// Each full-size slice is sent as its own chunk straight from the caller's array, with
		// only the header taken from the buffer.
		while(remain>bufferSize) {
			// used === EMPTY

			bubble0(b, i, bufferSize);

			i += bufferSize;
			remain -= bufferSize;
		}

		if(remain>0) {
			System.arraycopy(b, i, buffer, used, remain);
			used += remain;
		}
	}

	@Override
	public void flush() throws IOException {
		checkOpen(true, "flush");

		bubble0();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if(out==null) return;

		bubble0();
		emitLineEnd();

		out.flush();
		out = null;
	}

	public void bubble() throws IOException {
		checkOpen(true, "bubble");
		bubble0();
	}

	protected void bubble0() throws IOException {
		if(used==EMPTY) return;

		int size = used-EMPTY;
		// shift is the header length, so the write starts at the header placed directly before the
		// data.
		int shift = fillHeader(size);

		out.write(buffer, EMPTY-shift, size+shift);

		used = EMPTY;
	}

	protected void bubble0(byte[] b, int off, int len) throws IOException {
		int shift = fillHeader(len);

		out.write(buffer, EMPTY-shift, shift);
		out.write(b, off, len);
	}

	protected int fillHeader(int size) {
		// Short form (2 bytes), when size ≤ 4096 and id ≤ 7: low bit 1, id in bits 1 to 3, size-1
		// in bits 4 to 15. For example, size 100 and id 2 give 1589, sent as bytes 0x35 and 0x06.
		// Long form (3 bytes): (1+id)<<1 with low bit 0, then size-1 as 16 bits little-endian.
		// size must be at least 1.
		int size1 = size-1;

		if(size<=MAX_SHORT_SIZE && id<=MAX_SHORT_ID) {
			int block = (size1<<(1+3))|(id<<1)|1;
			buffer[1] = (byte) (block);
			buffer[2] = (byte) (block>>>8);
			return 2;
		}
		else {
			buffer[0] = (byte) ((1+id)<<1);
			buffer[1] = (byte) (size1);
			buffer[2] = (byte) (size1>>>8);
			return 3;
		}
	}

	protected void ensureSpace() throws IOException {
		if(used==buffer.length)
			bubble0();
	}

	protected void emitLineEnd() throws IOException {
		// A 0 byte cannot start either header form, since a short header's first byte is odd and a
		// long header's is at least 2.
		out.write(0);
		out.write(id);
	}

	protected void checkOpen(boolean open, String op) throws IOException {
		// Throws when the stream's state is not the one the operation needs: with open true, after
		// close.
		if((out!=null)!=open)
			throw new IOException("Illegal state; cannot "+op+" from "+
					(open ? "a closed" : "an open")+" stream");
	}
}
