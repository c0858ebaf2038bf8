/*
 * Adapts any java.util.zip.Checksum to the Hasher interface, emitting its current value as exactly
 * 4 bytes.
 */
package org.obberen.comp.arch.nao;

import java.util.zip.Checksum;

public class Checksum4Hasher
	extends Hasher.Skeleton
{
	/* State */
	protected final Checksum cs;

	/* Constructor */
	public Checksum4Hasher(HasherModel model, Checksum cs) {
		super(model);
		this.cs = cs;
	}

	/* Hasher */
	public void reset() {
		cs.reset();
	}
	public void update(int b) {
		cs.update(b);
	}
	public void update(byte[] bs, int off, int len) {
		cs.update(bs, off, len);
	}
	public byte[] hash() {
		// Only the low 32 bits of the long value are kept, written big-endian; for example,
		// 0x12345678 yields bytes 12 34 56 78.
		int v = (int) cs.getValue();
		return new byte[] {
			(byte) (v >>> 24),
			(byte) (v >>> 16),
			(byte) (v >>> 8),
			(byte) (v)
		};
	}
}
