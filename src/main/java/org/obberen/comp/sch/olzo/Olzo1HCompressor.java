package org.obberen.comp.sch.olzo;

/**
 * Writes the codes that Olzo1HDecompressor reads. Input handling and match search are those of
 * Olzo1XCompressor; only the codes differ.
 */
public class Olzo1HCompressor
	extends Olzo1XCompressor
	implements Olzo1H
{
	/**
	 * Longer pending literals go in a code of their own rather than in front of a match.
	 */
	public final static int MAX_LM_LITERAL = 255;
	/**
	 * Below what an extension can hold on top of any field's all-ones value.
	 */
	public final static int MAX_MATCH = 65536;

	/**
	 * Prefix, bits of literal length, match length and offset, and offset base of the seven
	 * literal-then-match codes, by growing offset.
	 */
	protected final static int[][] LM = {
		{0x38, 3, 5, 10, 0},
		{0x34, 3, 5, 10, 1024},
		{0x30, 2, 5, 11, 2048},
		{0x28, 2, 5, 12, 4096},
		{0x20, 2, 4, 13, 8192},
		{0x10, 2, 4, 14, 16384},
		{0x00, 2, 3, 15, 32768},
	};

	/**
	 * Writes as much of the pending literal as fits: up to 4 bytes with a one-byte code, up to
	 * 65536 with a three-byte one.
	 */
	@Override
	protected int emitPendingLiteral(byte[] out, int oinit, int ocurr, int oend)
	{
		int len = next - copypend;
		int space = oend - ocurr;
		int codelen;
		if (len > 4 && space > 3 + 4) {
			len = Math.min(len, Math.min(65536, space - 3));
			final int len1 = len - 1;
			out[ocurr] = (byte) (0x40 | len1 >> 11);
			out[ocurr + 1] = (byte) (len1 >> 8 & 7);
			out[ocurr + 2] = (byte) len1;
			codelen = 3;
		} else {
			len = Math.min(len, Math.min(4, space - 1));
			if (len <= 0)
				return 0;
			out[ocurr] = (byte) (0x3c | len - 1);
			codelen = 1;
		}
		System.arraycopy(in, copypend, out, ocurr + codelen, len);
		copypend += len;
		return codelen + len;
	}

	@Override
	protected int emitMatch(int idx, int mapos, int malen0,
		byte[] out, int oinit, final int ocurr0, int oend
	)
	{
		int ocurr = ocurr0;
		final int malen = Math.min(malen0, MAX_MATCH);
		final int maoff = next - mapos;
		final int litlen = next - copypend;
		int emission;

		if (0 < litlen && litlen <= MAX_LM_LITERAL) {
			emission = emitLiteralMatch(litlen, maoff, malen, out, ocurr, oend);
		} else {
			if (0 < litlen) {
				emission = emitPendingLiteral(out, oinit, ocurr, oend);
				// The match waits for the next round if the literal did not fit whole.
				if (emission == 0 || copypend < next)
					return emission;
				ocurr += emission;
			}
			if (maoff <= 2048)
				emission = emitMatch0(maoff, malen, out, ocurr, oend);
			else
				emission = emitMatch1(maoff, malen, out, ocurr, oend);
		}

		if (emission > 0) {
			update(idx);
			next += malen;
			copypend = next;
			ocurr += emission;
		}
		return ocurr - ocurr0;
	}

	protected int emitMatch0(int maoff, int malen, byte[] out, int ocurr0, int oend)
	{
		final int ml = malen - 3, maoff1 = maoff - 1;
		if (oend - ocurr0 < 2 + extensionLength(ml, 15))
			return 0;
		int ocurr = ocurr0;
		out[ocurr++] = (byte) (0x80 | Math.min(ml, 15) << 3 | maoff1 >> 8);
		out[ocurr++] = (byte) maoff1;
		ocurr = extend(ml, 15, out, ocurr);
		return ocurr - ocurr0;
	}

	protected int emitMatch1(int maoff, int malen, byte[] out, int ocurr0, int oend)
	{
		final int ml = malen - 3, maoff1 = maoff - 1;
		if (oend - ocurr0 < 3 + extensionLength(ml, 63))
			return 0;
		int ocurr = ocurr0;
		out[ocurr++] = (byte) (0x40 | Math.min(ml, 63));
		out[ocurr++] = (byte) (maoff1 >> 8);
		out[ocurr++] = (byte) maoff1;
		ocurr = extend(ml, 63, out, ocurr);
		return ocurr - ocurr0;
	}

	/**
	 * The pending literal and the match in one code, followed by the literal bytes.
	 */
	protected int emitLiteralMatch(int litlen, int maoff, int malen,
		byte[] out, int ocurr0, int oend
	)
	{
		int v = 0;
		while (maoff > LM[v][4] + (1 << LM[v][3]))
			v++;
		final int
			prefix = LM[v][0], lllen = LM[v][1], mllen = LM[v][2], molen = LM[v][3],
			llmask = (1 << lllen) - 1, mlmask = (1 << mllen) - 1,
			ll = litlen - 1, ml = malen - 3;
		if (oend - ocurr0 < 3 + extensionLength(ll, llmask)
				+ extensionLength(ml, mlmask) + litlen)
			return 0;
		final int c = prefix << 16
			| Math.min(ll, llmask) << (mllen + molen)
			| Math.min(ml, mlmask) << molen
			| (maoff - 1 - LM[v][4]);
		int ocurr = ocurr0;
		out[ocurr++] = (byte) (c >> 16);
		out[ocurr++] = (byte) (c >> 8);
		out[ocurr++] = (byte) c;
		ocurr = extend(ll, llmask, out, ocurr);
		ocurr = extend(ml, mlmask, out, ocurr);
		System.arraycopy(in, copypend, out, ocurr, litlen);
		copypend = next;
		return ocurr + litlen - ocurr0;
	}

	@Override
	protected int emitEOS(byte[] out, int ocurr, int oend)
	{
		if (oend - ocurr < 3)
			return 0;
		out[ocurr] = 0x60;
		out[ocurr + 1] = 0;
		out[ocurr + 2] = 0;
		return 3;
	}

	/**
	 * Bytes taken by the extension of a field holding n, whose all-ones value is mask: none when n
	 * is below mask.
	 */
	protected int extensionLength(int n, int mask)
	{
		if (n < mask)
			return 0;
		final int r = n - mask;
		return r < 4 * 255 ? r / 255 + 1 : 6;
	}

	/**
	 * Example: mask 15 and n 277 give 255, 7.
	 */
	protected int extend(int n, int mask, byte[] out, int ocurr0)
	{
		if (n < mask)
			return ocurr0;
		int ocurr = ocurr0;
		int r = n - mask;
		for (int i = 0; i < 4; i++) {
			if (r < 255) {
				out[ocurr++] = (byte) r;
				return ocurr;
			}
			out[ocurr++] = (byte) 255;
			r -= 255;
		}
		out[ocurr++] = (byte) (r >> 8);
		out[ocurr++] = (byte) r;
		return ocurr;
	}
}
