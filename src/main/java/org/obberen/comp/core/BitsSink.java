/*
 * Packs bit fields least-significant bit first into the int sb. It moves each completed byte into
 * bb and writes bb to out when bb fills, on flush and on close. Subclasses call the emit methods,
 * which rely on sb holding zeros above sbUsed. After every emit at most 7 bits remain pending and
 * bb has room, so close can always append the final partial byte, zero-padded.
 */
package org.obberen.comp.core;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BitsSink extends PipedSink {
	protected final byte[] bb; // Bytes Buffer
	protected int bbUsed;

	protected int sb; // Stream of Bits
	protected int sbUsed;

	public BitsSink(OutputStream out, int bufferSize) {
		super(out);
		bb = new byte[bufferSize];
		bbUsed = 0;
		sb = 0;
		sbUsed = 0;
	}

	@Override
	public void flush() throws IOException {
		unloadBB();
		super.flush();
	}

	@Override
	public void close() throws IOException {
		fullUnload();
		out.close();
	}

	protected void unloadBB() throws IOException {
		out.write(bb, 0, bbUsed);
		bbUsed = 0;
	}

	protected void checkBB() throws IOException {
		if(bbUsed==bb.length) unloadBB();
	}

	protected void unloadSB() {
		// Moving the low byte out and shifting down keeps the next pending bit at bit 0.
		bb[bbUsed++] = (byte) sb;
		sb >>>= Byte.SIZE;
		sbUsed -= Byte.SIZE;
	}

	protected void checkSB1() throws IOException {
		if(sbUsed>=Byte.SIZE) {
			unloadSB();
			checkBB();
		}
	}

	/**
	 * Drains up to two bytes, so emit may add up to 16 bits to at most 7 pending ones: 23 bits in
	 * sb, and at most 7 left afterwards.
	 */
	protected void checkSB2() throws IOException {
		if(sbUsed>=Byte.SIZE) {
			unloadSB();
			checkBB();
			checkSB1();
		}
	}

	protected void fullUnload() throws IOException {
		if(sbUsed>0) {
			bb[bbUsed++] = (byte)sb;
			sb = 0;
			sbUsed = 0;
		}
		unloadBB();
	}


	/**
	 * Adds a zero bit by counting it, since the bits above sbUsed are already clear.
	 */
	protected void emit0() throws IOException {
		sbUsed++;
		checkSB1();
	}

	protected void emitByte(int n) throws IOException {
		sb |= n << sbUsed;
		sbUsed += Byte.SIZE;
		checkSB1();
	}

	protected void emitByte(int n, int w) throws IOException {
		sb |= n << sbUsed;
		sbUsed += w;
		checkSB1();
	}


	protected void emit(int n, int w) throws IOException {
		sb |= n << sbUsed;
		sbUsed += w;
		checkSB2();
	}
}
