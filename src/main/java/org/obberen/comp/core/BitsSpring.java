/*
 * Reads bytes from in into bb and shifts them into the int sb, least-significant bit first, so a
 * subclass reads the low bits of sb and then discards them with skipSB. The ensure methods top up
 * sb only as far as the input allows. At end of input they return with fewer bits than asked, so
 * callers must check sbUsed. loadBB compacts or grows bb so the requested bytes can fit after the
 * unread ones.
 */
package org.obberen.comp.core;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitsSpring extends PipedSpring {
	protected byte[] bb; // Bytes Buffer

	protected int bbNext;
	protected int bbLimit;

	protected int sb; // Stream of Bits
	protected int sbUsed;

	public BitsSpring(InputStream in, int bufferSize) {
		super(in);
		bb = new byte[bufferSize];
		bbLimit = 0;
		bbNext = 0;
		sb = 0;
		sbUsed = 0;
	}

	protected void loadSB1() {
		// Requires bbNext < bbLimit; the new byte is placed just above the bits already held.
		sb |= (bb[bbNext++]&0xFF) << sbUsed;
		sbUsed += Byte.SIZE;
	}

	protected void ensureSB8() throws IOException {
		if(sbUsed>=Byte.SIZE) return;

		ensureBB(1);
		if(bbNext<bbLimit) loadSB1();
	}

	protected void ensureSB16() throws IOException {
		if(sbUsed>=2*Byte.SIZE) return;

		ensureBB(2);
		if(bbNext<bbLimit) {
			loadSB1();
			if(bbNext<bbLimit) loadSB1();
		}
	}

	/**
	 * Like ensureSB8, this returns with fewer than n bits at the end of input.
	 */
	protected void ensureSB(int n) throws IOException {
		while(sbUsed<n) {
			// Rounds the missing bit count up to whole bytes, so n=13 with sbUsed=3 asks for 2
			// bytes.
			ensureBB((n-sbUsed+7)>>>3);
			if(bbNext>=bbLimit) return;
			loadSB1();
		}
	}

	/**
	 * Does not check that n ≤ sbUsed; callers must ensure enough bits first.
	 */
	protected void skipSB(int n) throws IOException {
		sb >>>= n;
		sbUsed -= n;
	}

	protected void loadBB(int n) throws IOException {
		// Compacts the unread bytes to the front when that frees n bytes; otherwise it grows bb to
		// max(2×length, current+n).
		if(bb.length-bbLimit < n) {
			int current = bbLimit-bbNext;
			if(n <= bb.length-current) {
				System.arraycopy(bb, bbNext, bb, 0, current);
			}
			else {
				int newsize = Math.max(2*bb.length, current + n);
				byte[] newbb = new byte[newsize];
				System.arraycopy(bb, bbNext, newbb, 0, current);
				bb = newbb;
			}
			bbNext = 0;
			bbLimit = current;
		}

		int toread = bb.length-bbLimit;
		// A single read, which may return fewer bytes than needed or -1, so ensureBB can leave
		// fewer than n bytes buffered.
		int read = in.read(bb, bbLimit, toread);
		if(read != -1) bbLimit += read;
	}

	protected void ensureBB(int n) throws IOException {
		int current = bbLimit-bbNext;
		if(current>=n) return;

		loadBB(n-current);
	}
}
