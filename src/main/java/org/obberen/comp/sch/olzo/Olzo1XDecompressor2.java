/*
 * Decodes a stream of back-reference and literal instructions incrementally through insert and
 * extract, with compressed bytes in a linear buffer and decoded bytes in a ring that doubles as
 * back-reference history. Each instruction is run as soon as its bytes are parsed: its handler
 * commits inext and calls pendingFull, which performs the copy and then the trailing literal. Work
 * is left over only when the ring fills or the input runs out; decompress finishes such leftovers,
 * copy first, before parsing the next instruction.
 */
package org.obberen.comp.sch.olzo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.sch.Filter;

public class Olzo1XDecompressor2 implements Filter {
	/**
	 * The largest distance decompressM4 yields is 0xBFFF = 49151, one below this ring size.
	 */
	protected static final int OUTSIZE = (1 << 15) + (1 << 14);
	protected static final int INSIZE = (1 << 15) + (1 << 14);

	protected byte[] out;
	protected int onext;
	/**
	 * The write end is (onext + osize) mod length; extracted bytes stay behind as history.
	 */
	protected int osize;

	protected byte[] in;
	protected int inext;
	protected int iend;
	protected int itry;

	protected boolean ended;
	/**
	 * Stays true when decoding stopped only because the ring filled, so the next call resumes.
	 */
	protected boolean mayDecompress;

	protected int copyoff;
	protected int copylen;
	protected int litlen;

	private long produced;

	public Olzo1XDecompressor2() {
		out = new byte[OUTSIZE];
		in = new byte[INSIZE];
		reset();
	}

	public void reset() {
		osize = 0;
		onext = 0;
		itry = 0;
		iend = 0;
		inext = 0;
		ended = false;
		mayDecompress = false;
		litlen = 0;
		copylen = 0;
		copyoff = 0;
		produced = 0;
	}

	public int insert(byte[] buffer) {
		return insert(buffer, 0, buffer.length);
	}

	public int insert(byte[] buffer, int offset, int length) {
		shiftInput();
		// May accept less than length when the buffer is full; the caller offers the rest again.
		int tocopy = Math.min(length, in.length - iend);
		System.arraycopy(buffer, offset, in, iend, tocopy);
		iend += tocopy;
		decompress();
		return tocopy;
	}

	public int insert(InputStream source) throws IOException {
		shiftInput();
		int toread = in.length - iend;
		int read = source.read(in, iend, toread);
		if (read > 0) {
			iend += read;
			decompress();
		} else if (read < 0) {
			ended = true;
		}
		return read;
	}

	protected void shiftInput() {
		// Moves the unconsumed bytes [inext, iend) to index 0, but only once the buffer is filled
		// to its end.
		if (iend == in.length && inext > 0) {
			int tocopy = iend - inext;
			System.arraycopy(in, inext, in, 0, tocopy);
			iend -= inext;
			inext -= inext;
		}
	}

	public int extract(byte[] buffer) {
		return extract(buffer, 0, buffer.length);
	}

	public int extract(byte[] buffer, int offset, int length) {
		decompress();
		int off = offset;
		int remain = length;
		int tilloend = out.length - onext;
		int tocopy = Math.min(Math.min(tilloend, osize), remain);
		System.arraycopy(out, onext, buffer, off, tocopy);
		remain -= tocopy;
		off += tocopy;
		osize -= tocopy;
		onext += tocopy;
		if (onext == out.length)
			onext = 0;
		if (remain > 0 && osize > 0) {
			tocopy = Math.min(remain, osize);
			System.arraycopy(out, onext, buffer, off, tocopy);
			remain -= tocopy;
			osize -= tocopy;
			onext += tocopy;
		}
		return length - remain;
	}

	public int extract(OutputStream target) throws IOException {
		decompress();
		int tillend = out.length - onext;
		if (osize < tillend) {
			target.write(out, onext, osize);
			onext += osize;
		} else {
			target.write(out, onext, tillend);
			int remain = osize - tillend;
			target.write(out, 0, remain);
			onext = remain;
		}
		int extracted = osize;
		osize = 0;
		return extracted;
	}

	public boolean needsInput() {
		return !ended && !mayDecompress;
	}

	public boolean hasOutput() {
		return osize > 0;
	}

	public long getBytesInserted() {
		return 0;
	}

	public long getBytesFiltered() {
		return 0;
	}

	public long getBytesExtracted() {
		return 0;
	}

	public void flush() {

	}

	public void end() {
		ended = true;
	}

	public boolean ended() {
		return ended && osize == 0 && !mayDecompress;
	}

	public int unusedInput() {
		return 0;
	}

	public int recoverInput(byte[] buffer, int offset, int length) {
		return 0;
	}

	protected void decompress() {
		// After end(), input that a full ring held back is still decoded.
		if (ended && !mayDecompress)
			return;
		mayDecompress = true;
		// A copy cut short by a full ring is drained first; if the ring is still full, nothing new
		// is parsed.
		if (copylen > 0) {
			copyPendingFull();
			if (copylen > 0)
				return;
		}
		// Same for a leftover literal, which may also have stopped because the input ran out.
		if (litlen > 0) {
			literalPendingFull();
			if (litlen > 0)
				return;
		}
		while (osize < out.length && mayDecompress) {
			tryDecompress();
		}
	}

	protected void literalPending() {
		int oend = (onext + osize);
		int targetlimit;
		if (oend < out.length) {
			targetlimit = out.length - oend;
		} else {
			targetlimit = out.length - osize;
			oend -= out.length;
		}
		int tocopy = Math.min(litlen, Math.min(iend - inext, targetlimit));
		System.arraycopy(in, inext, out, oend, tocopy);
		inext += tocopy;
		// Becomes false when the input is used up even if the literal is complete, ending the
		// parse loop until more input arrives.
		mayDecompress = inext < iend;
		osize += tocopy;
		produced += tocopy;
		litlen -= tocopy;
	}

	protected void literalPendingFull() {
		while (litlen > 0 && osize < out.length && mayDecompress)
			literalPending();
	}

	// Copies a back reference from the already produced (circular) output.
	protected void copyPending() {
		// A distance reaching before the first output byte ends decoding.
		if (copyoff > produced) {
			copylen = 0;
			litlen = 0;
			mayDecompress = false;
			ended = true;
			return;
		}
		// E.g. onext 10, osize 5, copyoff 20 give -5, wrapped to 49147.
		int cinit = onext + osize - copyoff;
		if (cinit < 0)
			cinit += out.length;
		else if (cinit >= out.length)
			cinit -= out.length;
		int sourcelimit = out.length - cinit;
		int oend = (onext + osize);
		int targetlimit;
		if (oend < out.length) {
			targetlimit = out.length - oend;
		} else {
			targetlimit = out.length - osize;
			oend -= out.length;
		}
		int tocopy = Math.min(copylen, Math.min(sourcelimit, targetlimit));
		Olzo1XDecompressor2.arraycopy(out, cinit, out, oend, tocopy);
		osize += tocopy;
		produced += tocopy;
		copylen -= tocopy;
	}

	protected void copyPendingFull() {
		// Each copyPending stops at the ring end of source or target, so it repeats; a bad
		// distance clears copylen and ends the loop.
		while (copylen > 0 && osize < out.length)
			copyPending();
	}

	protected void pendingFull() {
		// The trailing literal runs only after the whole copy, keeping the output in stream order.
		copyPendingFull();
		if (copylen == 0)
			literalPendingFull();
	}

	protected void tryDecompress() {
		itry = inext;
		if (!hasInput(1))
			return;
		int h = intry();
		// First byte: 0x40 and up, 0x20 to 0x3F and 0x10 to 0x1F are back references, below 0x10 a
		// literal run.
		if (h >= 0x40)
			decompressM2(h);
		else if (h >= 0x20)
			decompressM3(h);
		else if (h >= 0x10)
			decompressM4(h);
		else
			decompressLiteral(h);
	}

	protected void decompressM2(int c0) {
		if (!hasInput(1))
			return;
		int c1 = intry();
		copylen = (c0 >> 5) + 1;
		copyoff = ((c1 << 3) | ((c0 >> 2) & 7)) + 1;
		litlen = c0 & 3;
		// Committed before executing, so a copy paused by a full ring never parses this header
		// again.
		inext = itry;
		pendingFull();
	}

	protected void decompressM3(int c0) {
		int mlen = c0 & 0x1F;
		if (mlen != 0)
			mlen += 2;
		else {
			mlen = unaryDecode();
			if (mlen == 0) {
				mayDecompress = false;
				return;
			}
			mlen += 33;
		}
		if (!hasInput(2))
			return;
		int c1 = intry();
		int c2 = intry();
		copylen = mlen;
		// c2 and the upper six bits of c1 give distances 1 to 16384; the low two bits of c1 count
		// trailing literal bytes.
		copyoff = ((c2 << 6) | (c1 >> 2)) + 1;
		litlen = c1 & 3;
		inext = itry;
		pendingFull();
	}

	protected void decompressM4(int c0) {
		int mlen = c0 & 7;
		if (mlen != 0)
			mlen += 2;
		else {
			mlen = unaryDecode();
			if (mlen == 0) {
				mayDecompress = false;
				return;
			}
			mlen += 9;
		}
		if (!hasInput(2))
			return;
		int c1 = intry();
		int c2 = intry();
		// Bit 3 of c0 becomes bit 14; zero means end of stream, otherwise 0x4000 is added for
		// distances up to 49151.
		int off = ((c0 & 8) << 11) | (c2 << 6) | (c1 >> 2);
		if (off == 0) {
			mayDecompress = false;
			ended = true;
			System.err.println("EOS");
		} else {
			copylen = mlen;
			copyoff = off + 0x4000;
			litlen = c1 & 3;
			inext = itry;
			pendingFull();
		}
	}

	protected void decompressLiteral(int h) {
		if (h > 0) {
			// Header values 1 to 15 give runs of 4 to 18 bytes.
			litlen = h + 3;
			inext = itry;
			literalPendingFull();
		} else {
			litlen = unaryDecode();
			if (litlen == 0)
				mayDecompress = false;
			else {
				inext = itry;
				literalPendingFull();
			}
		}
	}

	protected int unaryDecode() {
		int n = 0;
		// Zero bytes add 255 each until a nonzero one: 00 07 gives 262. Returns 0 only when the
		// input ran out.
		for (; itry < iend; n += 255) {
			int v = intry();
			if (v != 0)
				return n + v;
		}
		return 0;
	}

	protected boolean hasInput(int n) {
		if (itry + n <= iend)
			return true;
		mayDecompress = false;
		return false;
	}

	protected int intry() {
		return in[itry++] & 0xFF;
	}

	// Byte by byte, so overlapping copies repeat the source pattern.
	protected static void arraycopy(byte[] src, int soff, byte[] tgr, int toff,
			int len) {
		for (int i = 0; i < len; i++)
			tgr[toff + i] = src[soff + i];
	}
}
