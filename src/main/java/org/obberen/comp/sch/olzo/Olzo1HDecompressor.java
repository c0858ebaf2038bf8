/*
 * Decodes a byte stream of coded literals and back-references into a 65536-byte ring that callers
 * drain through a FilterBuffer view. setInput hands bytes to decompress, which parses codes with
 * tryDecompress. Parsing reads ahead with itry and moves inext only once a whole code is present,
 * so a cut-off code is parsed again later. A literal or copy that does not fit in the ring stays
 * in litlen or copylen and resumes on the next setInput or getOutputBuffer call. An input tail
 * holding no whole code is kept in miniin and joined to the next input.
 */
package org.obberen.comp.sch.olzo;

import org.obberen.cc.lang.Structural;
import org.obberen.comp.trans.FilterBuffer;
import org.obberen.comp.trans.FilterEndedException;
import org.obberen.comp.trans.FilterException;
import org.obberen.comp.trans.FilterStateException;
import org.obberen.comp.trans.OutBufferedFilter;

/**
 * State falls into three groups: the output ring (out, onext, oused, extracted), the current input
 * slice (in, itry, inext, iend, plus the miniin tail) and at most one unfinished literal or copy
 * (litlen, copylen, copyoff).
 */
public class Olzo1HDecompressor
	extends OutBufferedFilter.Skeleton
	implements Olzo1H
{
	protected final static int OUTSIZE = 65536;
	/**
	 * OUTSIZE is a power of two, so AND with OUTMASK wraps a ring position; copyPending depends on
	 * this.
	 */
	protected final static int OUTMASK = OUTSIZE - 1;

	protected final byte[] out = new byte[OUTSIZE];
	protected long extracted;
	/**
	 * onext is the reader's next unread byte and oused counts decoded bytes from there, possibly
	 * wrapping past the array end; oused == out.length is the ring-full test used by every decode
	 * loop.
	 */
	protected int onext, oused;
	protected final FilterBuffer outbuff;

	protected long processed;
	/**
	 * Holds an input tail of at most 15 bytes that did not contain a whole code; misize is its
	 * length, reported by aheadBytes.
	 */
	protected byte[] miniin = new byte[15];
	protected int misize;
	
	protected byte[] in;
	/**
	 * itry is the read-ahead cursor moved by intry; inext catches up to it only after a code has
	 * been read whole, and iend bounds both.
	 */
	protected int itry;
	protected int inext, iend;
	protected boolean ended;
	protected EndCause endCause;

	protected int copyoff, copylen;
	protected int litlen;

	static protected enum EndCause
	{
		NONE,
		EOS_MARK,
		EXTERNAL_SIGNAL
	}

	public Olzo1HDecompressor()
	{
		// Shows only the contiguous unread run up to the array end; when shift reaches that end,
		// onext wraps to 0, the finished lap is added to extracted and the wrapped bytes become
		// visible.
		this.outbuff = new FilterBuffer.Skeleton()
		{
			public byte[] data() { return out; }
			public int used() { return onext; }
			public int position() { return onext; }
			public int limit() { return Math.min(out.length, onext + oused); }
			public void shift(int n)
			{
				oused -= n;
				onext += n;
				if (onext == out.length) {
					extracted += onext;
					onext = 0;
				}
			}
		};
		reset();
	}

	// filter
	
	@Override
	public void reset()
	{
		extracted = processed = 0;
		misize = 0;
		in = null; itry = inext = iend = 0;
		ended = false; endCause = EndCause.NONE;
		onext = oused = 0;
		copylen = copyoff = litlen = 0;
	}
	public void setOutBufferSize(int n) {}

	@Override
	public int expectedAction()
	{
		// Input is wanted only when no decoded bytes wait and input is needed to make more: a
		// literal still needs its source bytes, or no copy is pending. A pending copy with no
		// literal counts as output, because getOutputBuffer expands it.
		if (oused <= 0 && (litlen != 0 || copylen <= 0)) {
			if (!ended)
				return INPUT | END;
			else
				return 0;
		}
		return OUTPUT | MORE;
	}

	@Override
	public int setInput(byte[] bs, int off, int len)
		throws FilterException
	{
		if (ended)
			throw new FilterEndedException();
		if (len <= 0)
			return 0;
		
		int done = 0;
		boolean maydec;
		// The saved tail is extended by up to 15 - misize new bytes and decoded first; inext is
		// then measured from the start of miniin, so inext - misize is how many new bytes were
		// used.
		if (misize > 0) {
			int tocopy = Math.min(len, 15 - misize);
			System.arraycopy(bs, off, miniin, misize, tocopy);
			stablishInput(miniin, 0, misize + tocopy);
			decompress();
			// No code ended inside the new bytes. Ending inside the stored bytes is inconsistent,
			// since those would have decoded in the previous round.
			if (inext <= misize) {
				if (inext > 0)
					throw new FilterStateException(
						"Data stored in the previous round seems"
						+ " to be a full code;"
						+ " stored: " + misize
						+ ", added: " + tocopy
						+ ", decompressed: " + inext
						+ ", content: " + Structural.toString(miniin)
					);
				if (misize + tocopy == 15)
					throw new FilterStateException(
						"Cannot decompress data from a full internal tail buffer;"
						+ " stored: " + misize
						+ ", added: " + tocopy
						+ ", content: " + Structural.toString(miniin)
					);
				// All new bytes join the tail and are reported as taken.
				misize += tocopy;
				return tocopy;
			}
			done += inext - misize;
			processed += misize;
			misize = 0;
		}

		stablishInput(bs, off + done, len - done);
		maydec = ended || decompress();
		// inext starts at off + done, so this also counts the done bytes consumed through miniin;
		// stored tail bytes are counted only once decoded.
		processed += inext - off;
		
		int remain = iend - inext;
		// Decoding stopped for lack of input, not for a full ring or the end mark, so the leftover
		// is part of a code; it moves to miniin and counts as consumed.
		if (!maydec && !ended && remain > 0) {
			if (remain >= 15)
				throw new FilterStateException(
					"A decompression round ended because there is no enough input data"
					+ " but there remains " + remain + " bytes"
					+ " [" + inext + "," + iend + ")"
				);
			System.arraycopy(in, inext, miniin, 0, remain);
			misize = remain;
			remain = 0;
		}
		unstablishInput();
		// When the ring filled, remain stays non-zero and the caller must pass those bytes again.
		return len - remain;
	}
	
	protected void unstablishInput()
	{
		in = null;
	}

	protected void stablishInput(byte[] bs, int off, int len)
	{
		in = bs;
		itry = inext = off;
		iend = off + len;
	}

	@Override
	public int outputBufferSizeThreshold()
	{
		return 0;
	}
	@Override
	public FilterBuffer getOutputBuffer()
	{
		// decompress can stop with a copy pending because the ring was full; here it expands into
		// the space the caller freed. A pending literal blocks this, since its bytes come first
		// and still need input.
		if (copylen > 0 && litlen == 0)
			copyPendingFull();
		return outbuff;
	}
	@Override
	public long getTotalIn()
	{
		return processed;
	}
	@Override
	public long getTotalOut()
	{
		// Counts only bytes the reader has shifted past, not decoded bytes still waiting in the
		// ring.
		return extracted + onext;
	}

	@Override
	public void flush() {}
	@Override
	public void end()
	{
		ended = true;
		endCause = EndCause.EXTERNAL_SIGNAL;
	}
	@Override
	public boolean ended()
	{
		// The end is reported only once every decoded byte has been taken.
		return oused == 0 && ended;
	}

	@Override
	public int aheadBytes()
	{
		return misize;
	}

	@Override
	public int retrieveAhead(int aoff, byte[] bs, int off, int len)
	{
		// aoff must be at most misize, otherwise tocopy is negative and arraycopy throws.
		int tocopy = Math.min(misize - aoff, len);
		System.arraycopy(miniin, aoff, bs, off, tocopy);
		return tocopy;
	}

	// decompression
	
	protected boolean decompress()
	{
		// A pending literal comes before a pending copy, which comes before the next code. The
		// result is false when input ran out or the end mark was read, true when the ring filled.
		if (litlen > 0 && !literalPendingFull())
			return false;

		if (copylen > 0) {
			copyPendingFull();
			if (copylen > 0)
				return true;
		}		

		boolean maydec = true;
		while (oused < out.length
				&& (maydec = tryDecompress()))
			;
		return maydec;
	}

	protected boolean literalPending()
	{
		// Before wrapping, free space runs to the array end. Once the write position wraps, free
		// space is out.length - oused. Example: onext 60000, oused 10000 gives oend 4464 and room
		// for 55536 bytes.
		int oend = onext + oused;
		int targetlimit;
		if (oend < out.length) {
			targetlimit = out.length - oend;
		} else {
			targetlimit = out.length - oused;
			oend -= out.length;
		}
		int
			tocopy = Math.min(litlen, Math.min(iend - inext, targetlimit));
		copyliteral(in, inext, out, oend, tocopy);
		inext += tocopy;
		oused += tocopy;
		litlen -= tocopy;
		// False means the literal stopped on exhausted input.
		return inext < iend;
	}

	protected boolean literalPendingFull()
	{
		boolean maydec = true;
		while (litlen > 0 && oused < out.length && (maydec = literalPending()))
			;
		return maydec;
	}

	protected void copyPending()
	{
		// Source is the write position minus copyoff, which runs from 1 to 65536. Example: onext
		// 0, oused 100, copyoff 300 gives cinit 65336. Each pass stops at the nearer array end, so
		// a copy may take several passes.
		int cinit = (onext + oused - copyoff) & OUTMASK;
		int sourcelimit = out.length - cinit;
		int oend = onext + oused;
		int targetlimit;
		if (oend < out.length) {
			targetlimit = out.length - oend;
		} else {
			targetlimit = out.length - oused;
			oend -= out.length;
		}

		int tocopy = Math.min(copylen, Math.min(sourcelimit, targetlimit));
		copymatch(out, cinit, out, oend, tocopy);
		oused += tocopy;
		copylen -= tocopy;
	}

	protected void copyPendingFull()
	{
		while (copylen > 0 && oused < out.length)		
			copyPending();
	}

	protected boolean pendingFull()
	{
		// The copy starts only after the literal is complete; the literal's input result is what
		// is returned.
		boolean result = literalPendingFull();
		if (litlen == 0)
			copyPendingFull();
		return result;
	}

	protected boolean tryDecompress()
	{
		// Each attempt restarts at inext, so a failed read commits nothing and the same code is
		// read again next time.
		itry = inext;
		if (!hasInput(1))
			return false;
		final int h = intry();
		// Header ranges: 0x80 and up is a two-byte match, 0x40-0x7f a three-byte code, 0x3c-0x3f a
		// short literal, and below 0x3c literal-plus-match forms that differ in field widths.
		if (h >= 0x80) {
			return decompressM0(h);
		} else if (h >= 0x40) {
			return decompressM1(h);
		} else if (h >= 0x30) {
			if (h >= 0x38) {
				if (h >= 0x3c) {
					return decompressSL(h);
				} else {
					return decompressLM0(h);
				}
			} else {
				if (h >= 0x34) {
					return decompressLM1(h);
				} else {
					return decompressLM2(h);
				}
			}
		} else if (h >= 0x20) {
			if (h >= 0x28) {
				return decompressLM3(h);
			} else {
				return decompressLM4(h);
			}
		} else if (h >= 0x10) {
			return decompressLM5(h);
		} else {
			return decompressLM6(h);
		}
	}

	/**
	 * Each variant splits three bytes into literal-length, match-length and offset fields of
	 * lllen, mllen and molen bits under its header prefix; mooff shifts the offset range, so LM3
	 * covers 4097 to 8192.
	 */
	protected boolean decompressLM0(int c0)
	{
		return decompressLM(c0, 3, 5, 10, 0);
	}
	protected boolean decompressLM1(int c0)
	{
		return decompressLM(c0, 3, 5, 10, 1*1024);
	}
	protected boolean decompressLM2(int c0)
	{
		return decompressLM(c0, 2, 5, 11, 2*1024);
	}
	protected boolean decompressLM3(int c0)
	{
		return decompressLM(c0, 2, 5, 12, 4*1024);
	}
	protected boolean decompressLM4(int c0)
	{
		return decompressLM(c0, 2, 4, 13, 8*1024);
	}
	protected boolean decompressLM5(int c0)
	{
		return decompressLM(c0, 2, 4, 14, 16*1024);
	}
	protected boolean decompressLM6(int c0)
	{
		return decompressLM(c0, 2, 3, 15, 32*1024);
	}

	protected boolean decompressM0(int c0)
	{
		if (!hasInput(1))
			return false;
		final int c1 = intry();
		// Bits 3-6 hold length minus 3, and 15 means an extended count. The offset has 11 bits,
		// giving 1 to 2048. Example: c0 0x9A, c1 0x10 gives copylen 6, copyoff 529.
		int mlen = (c0>>3) & 15;
		
		if (mlen == 15) {
			mlen = unaryDecode(15);		
			if (mlen == 0)
				return false;
		}
		
		copylen = 3 + mlen;
		copyoff = ((c0 & 7) << 8 | c1) + 1;
		inext = itry;
		
		copyPendingFull();
		return true;
	}

	protected boolean decompressM1(int c0)
	{
		if (!hasInput(2))
			return false;
		final int c1 = intry();
		final int c2 = intry();
		
		final int mlen = c0 & 63;
		final int moff = (c1 << 8 | c2);
		
		// moff of 2048 or more is a match at distance moff + 1, from 2049 to 65536. Smaller values
		// carry a literal length or the end mark.
		if (moff >= 2048) {
			if (mlen == 63) {
				final int mplus = unaryDecode(63);
				if (mplus == 0)
					return false;
				copylen = 3 + mplus;
			} else {
				copylen = 3 + mlen;
			}
			copyoff = moff + 1;
			inext = itry;
			
			copyPendingFull();
			return true;
		} else {
			if (mlen < 32) {
				// 16-bit literal length: mlen 1, moff 5 gives 2054.
				litlen = (mlen << 11 | moff) + 1;
				inext = itry;
				return literalPendingFull();
			} else if (mlen == 32 && moff == 0) {
				ended = true;
				endCause = EndCause.EOS_MARK;
				inext = itry;				
				return false;
			} else {
				throw new IllegalArgumentException(
					"Bad code: " + c0 + " " + c1 + " " + c2
				);
			}
		}
	}

	protected boolean decompressLM(
		int c0, int lllen, int mllen, int molen, int mooff
	)
	{
		if (!hasInput(2))
			return false;
		
		final int
			llmask = (1<<lllen) - 1,
			c1 = intry(), c2 = intry(),
			c = c0 << 16 | c1 << 8 | c2;
		// Example for LM6 (2, 3, 15): bytes 05 00 10 give ll 1, ml 2 and offset field 16, so
		// litlen 2, copylen 5, copyoff 32785.
		int ll = (c >> (mllen + molen)) & llmask;
		if (ll == llmask) {
			ll = unaryDecode(llmask);
			if (ll == 0)
				return false;
		}
		final int
			mlmask = (1 << mllen) - 1;
		int ml = (c >> molen) & mlmask;
		if (ml == mlmask) {
			ml = unaryDecode(mlmask);
			if (ml == 0)
				return false;
		}

		litlen = ll + 1;
		copylen = ml + 3;
		copyoff = (c & ((1<<molen) - 1)) + 1 + mooff;
		inext = itry;
		
		return pendingFull();
	}

	protected boolean decompressSL(int c0)
	{
		litlen = (c0 & 0x3) + 1;
		inext = itry;
		
		return literalPendingFull();
	}

	protected int unaryDecode(int base)
	{
		// Adds up to four bytes to base, stopping after the first byte below 255; after four 255s
		// it adds a two-byte big-endian value. Example: base 15 with bytes 255, 7 gives 277. Every
		// caller passes a positive base, so 0 can mean short input.
		int n = base;
		for (int i = 0 ; i < 4 && itry < iend; i++) {
			final int v = intry();
			n += v;
			if (v != 255)
				return n;
		}
		if (itry + 1 >= iend)
			return 0; // 0 means not enough data
		final int b1 = intry(), b0 = intry();
		return n + (b1<<8) + b0;
	}

	protected final boolean hasInput(int n)
	{
		return itry + n <= iend;
	}

	protected final int intry()
	{
		return in[itry++] & 255;
	}

	public String toString()
	{
		return "Olzo1HDecompressor"
			+ "[end: " + endCause
			+ ", in[" + processed + ":"
			   + inext + "-" + itry + "-" + iend
			+ "], miniin[" + misize + "]"
			+ ", pending[copy: " + copyoff + ":" + copylen
			+    ", literal: " + litlen + "]"
			+ ", out[" + extracted + ":" + onext + "-" + oused + "]"
			+ "]";
	}

	protected static void copyliteral(
		byte[] src, int soff, byte[] tgr, int toff, int len
	)
	{
		System.arraycopy(src, soff, tgr, toff, len);
	}

	protected static void copymatch(
		byte[] src, int soff, byte[] tgr, int toff, int len
	)
	{
		arraycopy(src, soff, tgr, toff, len);
	}

	protected static void arraycopy(
		byte[] src, int soff, byte[] tgr, int toff, int len
	)
	{
		// A forward byte-by-byte copy, so a distance shorter than the length repeats earlier
		// output: distance 1 with length 5 writes the previous byte five times.
		for (int i = 0; i < len; i++)
			tgr[toff + i] = src[soff + i];
	}
}
