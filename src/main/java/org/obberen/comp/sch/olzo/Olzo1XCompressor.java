/*
 * Compresses buffered input into literal runs and back-reference codes, written into caller arrays
 * or streams. Inserted bytes go into in and are scanned from next with a hash of four bytes into
 * dict. A match of 3 or more bytes is written after the literal bytes that come before it, held
 * between copypend and next. Each emit method returns 0 when the output slice is too small,
 * leaving state so the same code is tried on the next extract. flush and end advance state, so the
 * unhashed tail becomes a literal and, after end, an end mark is written.
 */
package org.obberen.comp.sch.olzo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.obberen.comp.sch.Filter;

public class Olzo1XCompressor
	implements Filter
{
	public final static int
		BSIZE = 64*1024, BMASK = BSIZE - 1;

	public final static int
		MIN_IN_SIZE = 72*1024,
		DEFAULT_IN_SIZE = 2 * BSIZE,
		DEFAULT_OUT_SIZE = 16*1024;
	/**
	 * A pending literal this long is written out before the scan goes on, so that ensureSpace,
	 * which keeps 49152 bytes before next, never drops unwritten bytes.
	 */
	public final static int MAX_PENDING = 32768;

	protected int insize;
	protected byte[] in;
	/**
	 * Indices into in with copypend <= next <= end: bytes before copypend are written, copypend to
	 * next is the pending literal, and next to end is not yet scanned. abase is the stream offset
	 * of in[0].
	 */
	protected int copypend, next, end;
	protected long abase;

	protected int outsize;
	protected byte[] out;
	protected long extracted;
	/**
	 * Where in out the last match code of this extract call ends, -1 before the first.
	 */
	protected int mend;

	protected Olzo1XCompressor.State state;
	/**
	 * One slot per 14-bit hash, each holding the low 16 bits of the absolute position stored last.
	 */
	protected final short[] dict = new short[16384];

	/**
	 * Methods compare ordinals, so the declared order is the order of progress.
	 */
	static protected enum State
	{
		BUFFERING, FLUSHING, ENDING, ENDED;
	}

	public Olzo1XCompressor()
	{
		reset();
	}

	@Override
	public void reset()
	{
		insize = DEFAULT_IN_SIZE; in = null;
		end = next = copypend = 0; abase = 0;
		outsize = DEFAULT_OUT_SIZE; out = null;
		extracted = 0;
		state = State.BUFFERING;
		Arrays.fill(dict, (short)0);
	}

	public Olzo1XCompressor withInputBufferSize(int insize)
	{
		// Takes effect at the next allocation or slide in ensureSpace, which then copies into a
		// new array of this size.
		this.insize = Math.max(MIN_IN_SIZE, insize);
		return this;
	}

	public Olzo1XCompressor withOutputBufferSize(int outsize)
	{
		if (this.outsize != outsize) {
			this.outsize = outsize;
			out = null;
		}
		return this;
	}

	@Override
	public boolean needsInput()
	{
		if (state.compareTo(State.ENDING) >= 0)
			return false;
		int	remain = end - next;
		// Fewer than 4 unscanned bytes cannot be hashed; once flushing, such a tail becomes
		// literal, so input is wanted only when none remain.
		return remain == 0 || remain < 4 && state == State.BUFFERING;
	}
	
	@Override
	public boolean hasOutput()
	{
		if (state.compareTo(State.ENDING) >= 0)
			return state == State.ENDING;
		int	remain = end - next;
		return remain >= 4
			|| state == State.FLUSHING && (remain > 0 || copypend < next);
	}

	@Override
	public long getBytesInserted() { return abase + end; }
	@Override
	public long getBytesFiltered() { return abase + next; }
	@Override
	public long getBytesExtracted() { return extracted; }
	
	@Override
	public void flush()
	{
		if (state.compareTo(State.FLUSHING) < 0)
			state = State.FLUSHING;
	}

	@Override
	public void end()
	{
		if (state.compareTo(State.ENDING) < 0)
			state = State.ENDING;
	}

	@Override
	public boolean ended()
	{
		return state == State.ENDED;
	}

	@Override
	public int unusedInput() {
		return end - next;
	}

	@Override
	public int recoverInput(byte[] bs, int off, int len) {
		int tocopy = Math.min(unusedInput(), len);
		System.arraycopy(in, next, bs, off, tocopy);
		next += tocopy;
		return tocopy;
	}

	@Override
	public int insert(byte[] in) {
		return insert(in, 0, in.length); 
	}
	
	@Override
	public int insert(byte[] bs, int off, int len) {
		ensureSpace();
		int tocopy = Math.min(len, in.length - end);
		System.arraycopy(bs, off, in, end, tocopy);
		end += tocopy;
		return tocopy;
	}

	@Override
	public int insert(InputStream stream) throws IOException {
		ensureSpace();
		int read = stream.read(in, end, in.length - end);
		if (read >= 0)
			end += read;
		return read;
	}

	protected void ensureSpace()
	{
		if (in == null) {
			in = new byte[insize];
			return;
		}
		if (end < in.length)
			return; // there is space
		// could try to shift it
		int init = next - 49152;
		if (init <= 0)
			return; // no more space
		int len = end - init;
		if (insize == in.length) {
			System.arraycopy(in, init, in, 0, len);
		} else {
			byte[] newin = new byte[insize];
			System.arraycopy(in, init, newin, 0, len);
			in = newin;
		}
		copypend -= init;
		next -= init;
		end -= init;
		abase += init;
	}

	@Override
	public int extract(byte[] out) {
		return extract(out, 0, out.length);
	}
	
	@Override
	public int extract(OutputStream stream) throws IOException {
		if (state == State.ENDED)
			return 0;
		// Allocated once per outsize; withOutputBufferSize drops it when the size changes.
		if (out == null)
			out = new byte[outsize];
		int n = this.extract(out);
		stream.write(out, 0, n);
		return n;
	}

	@Override
	public int extract(byte[] out, int off, int len) {
		if (state == State.ENDED)
			return 0;
		int n = extract0(out, off, off + len);
		if (n > 0)
			extracted += n;
		return n;
	}

	protected int extract0(byte[] out, int oinit, int oend)
	{
		int
			ocurr = oinit;
		int
			idx, mpos, pos, mlen;
		int
			emission = 1, limit;
		mend = -1;
		
		// The hash reads four bytes from next, hence end - 3.
		for (limit = end - 3 ;
			 next < limit;
			 emission = 1
		) {
			if (next - copypend >= MAX_PENDING) {
				emission = emitPendingLiteral(out, oinit, ocurr, oend);
				if (emission == 0)
					break;
				ocurr += emission;
				continue;
			}
			idx = dindex1();
			// The slot may hold a position from another hash or a stale one; match compares real
			// bytes, so only true repeats count.
			mpos = dict(idx);
			pos = position(mpos);
			mlen = match(pos);
			if (3 <= mlen) {
				emission = emitMatch(idx, pos, mlen, out,oinit,ocurr,oend);
				if (emission == 0)
					break;
				ocurr += emission;
			} else {
				update(idx);
				next++;
			}
		}

		// Runs only when the loop did not stop on a full output: the unhashed tail joins the
		// pending literal, and the end mark follows once nothing is pending.
		if (0 < emission && state.compareTo(State.FLUSHING) >= 0) {
			if (next < end)
				next = end;
			while (copypend < next
					&& (emission = emitPendingLiteral(out, oinit, ocurr, oend)) > 0)
				ocurr += emission;
			if (copypend == next && state.compareTo(State.ENDING) >= 0) {
				emission = emitEOS(out, ocurr, oend );
				ocurr += emission;
				if (emission > 0)
					state = State.ENDED;
			}
		}
		
		return ocurr - oinit;
	}

	protected final int uin(int i) {
		return in[i] & 255;
	}
	
	protected int dindex1() {
		int rawidx = dx3();
		// Multiplies the raw hash by 33, drops five bits and keeps 14 bits, one dict slot.
		return (((rawidx << 5) + rawidx) >> 5) & 0x3fff;
	}
	
	protected int dindex2(int idx) {
		return (idx & 0x7ff) ^ 0x201f;
	}

	protected int dx3() {
		int i = next;
		
		return (uin(i) ^ (uin(i + 1) << 5) ^ (uin(i + 2) << 10) ^ (uin(i + 3) << 16));
	}

	protected int dict(int idx) {
		return dict[idx] & 0xffff;
	}

	protected int position(int mpos) {
		int mnext = mposition(next);
		// off is the distance back from next, 1 to 65536, and equal low 16 bits count as 65536.
		// Example: abase 0, next 70000 gives mnext 4464; a stored 4000 yields pos 69536.
		int off = mnext - mpos;
		if (off <= 0)
			off += 0x10000;
		return next - off;
	}

	protected int mposition(int pos) {
		return ((int) abase + pos) & 0xffff;
	}

	protected int match(int pos) {
		if (pos < 0)
			return 0;
		// Distances of 49152 or more are refused, the same span ensureSpace keeps before next.
		if (next - pos >= 49152)
			return 0;

		// A match may run up to the end of inserted data, past the scan limit.
		int n, limit = end - next;
		for (n = 0 ;
			 n < limit && in[pos + n] == in[next + n];
			 n++)
			;
		return n;
	}

	protected void update(int idx) {
		int mpos = mposition(next);
		dict[idx] = (short) mpos;
	}

	protected int emitPendingLiteral( byte[] out, int oinit, int ocurr, int oend ) {
		int len = next - copypend;
		int space = oend - ocurr;
		// A literal that may not fit is cut to what does; the rest stays pending for the next code.
		if (space < len + 2 + len / 255)
			len = space - 2 - space / 255;
		if (len <= 0)
			return 0;

		int lenlen;
		// Right after a match code of this call, a count of 1-3 goes in the two low bits of the
		// byte two back, which every match code here leaves zero. Otherwise the long form is used.
		if (len < 4 && ocurr == mend) {
			lenlen = 0; // length goes in the previous command
			if (space < len)
				return 0;
			out[ocurr - 2] |= len;
		} else if (4 <= len && len <= 18) {
			lenlen = 1;
			if (space < lenlen + len)
				return 0;
			out[ocurr] = (byte) (len - 3);
		} else {
			lenlen = 1 + unaryEncodingLength(len);
			if (space < lenlen + len)
				return 0;
			out[ocurr] = 0;
			unaryEncode(len, out, ocurr + 1);
		}

		System.arraycopy(in, copypend, out, ocurr + lenlen, len);
		copypend += len;
		return lenlen + len;
	}

	protected int emitMatch(int idx, int mapos, int malen,
				byte[] out, int oinit, final int ocurr0, int oend
	) {
		int ocurr = ocurr0;
		int emission = 1;

		// The pending literal precedes the match in the output; the match waits for the next
		// round if the literal did not fit whole.
		if (copypend < next) {
			emission = emitPendingLiteral(out, oinit, ocurr, oend);
			if (emission == 0 || copypend < next)
				return emission;
			ocurr += emission;
		}

		int maoff = next - mapos;

		// Offsets up to 2048 with length at most 8 use two bytes; offsets up to 16384 use a header
		// plus two offset bytes; larger ones, always below 49152, put bit 14 of the reduced offset
		// in the header.
		if (malen <= 8 && maoff <= 2048) {
			emission = emitMatch2(maoff, malen, out, ocurr, oend);
		} else if (maoff <= 16384){
			emission = emitMatch3(maoff, malen, out, ocurr, oend);
		} else {
			emission = emitMatch4(maoff, malen, out, ocurr, oend);
		}
		
		if (emission > 0) {
			// The slot now points at the match start; next skips the matched bytes without hashing
			// them.
			update(idx);
			next += malen;
			copypend = next;
			mend = ocurr += emission;
		}
		return ocurr - ocurr0;
	}

	protected int emitMatch2(int maoff, int malen,
		byte[] out, int ocurr, int oend
	)
	{
		if (oend - ocurr < 2)
			return 0;
			
		final int maoff1 = maoff - 1;
		// Length minus 1 goes in the top three bits, offset bits 0-2 in bits 2-4 and bits 0-1 stay
		// zero; the second byte holds offset bits 3-10. Example: length 5, offset 100 gives 0x8C,
		// 0x0C.
		out[ocurr] = (byte) ((((malen - 1) << 5)) | ((maoff1 & 7) << 2));
		out[ocurr+1] = (byte) (maoff1 >> 3);
		return 2;
	}

	protected int emitMatch3(int maoff, int malen,
		byte[] out, int ocurr0, int oend
	)
	{
		int ocurr = ocurr0;
		int maoff1 = maoff - 1;
	
		// Lengths up to 33 go in the header as len - 2; longer ones write header 32 followed by
		// len - 33 in unary.
		if (malen <= 33) {
			if (oend - ocurr < 3)
				return 0;
			out[ocurr++] = (byte) (32 | (malen - 2));
		} else {
			final int malen1 = malen - 33;
			final int uel = unaryEncodingLength(malen1);
			if (oend - ocurr < 3 + uel)
				return 0;
			out[ocurr++] = 32;
			unaryEncode(malen1, out, ocurr);
			ocurr += uel;
		}
		// Offset minus 1 has 14 bits: the low six sit in bits 2-7 of the first byte, leaving bits
		// 0-1 zero, and the next eight fill the second byte.
		out[ocurr++] = (byte) (maoff1 << 2);
		out[ocurr++] = (byte) (maoff1 >> 6);
		
		return ocurr - ocurr0;
	}

	protected int emitMatch4(int maoff, int malen,
		byte[] out, int ocurr0, int oend
	)
	{
		int ocurr = ocurr0;
		// maoff1 runs from 1 to 32767 here; bit 14 moves to header bit 3 and the rest follows the
		// emitMatch3 layout.
		final int maoff1 = maoff - 16384;
		
		if (malen <= 9) {
			if (oend - ocurr < 3)
				return 0;
			out[ocurr++]
				= (byte) ((16 | (maoff1 & 16384) >> 11) | (malen - 2));
		} else {
			final int uel = unaryEncodingLength(malen - 9);
			if (oend - ocurr < 3 + uel)
				return 0;
			out[ocurr++] = (byte) (16 | ((maoff1 & 16384) >> 11));
			unaryEncode(malen - 9, out, ocurr);
			ocurr += uel;
		}
		out[ocurr++] = (byte) (maoff1 << 2);
		out[ocurr++] = (byte) (maoff1 >> 6);
		
		return ocurr - ocurr0;
	}

	protected int emitEOS(byte[] out, int ocurr, int oend)
	{
		if (oend - ocurr < 3)
			return 0;

		// Header 17 with two zero bytes: emitMatch4 never writes this, because its maoff1 is
		// non-zero, so either an offset byte or header bit 3 is set.
		out[ocurr] = (byte) (16 | 1);
		out[ocurr + 1] = 0;
		out[ocurr + 2] = 0;
		return 3;
	}

	protected int unaryEncodingLength(int n) {
		// The byte count unaryEncode writes: 255 takes 1, 256 takes 2, 600 takes 3.
		return (n - 1) / 255 + 1;
	}

	protected void unaryEncode(int n, byte[] out, int ocurr) {
		// Each 255 subtracted writes a zero byte, and the last byte holds the remainder 1 to 255.
		// Example: 600 writes 0, 0, 90.
		for ( ; n > 255 ; n -= 255)
			out[ocurr++] = 0;
		out[ocurr] = (byte) n;
	}
}
