/*
 * Writes and reads the fixed 28-byte header at the start of a nao file: signature, int version,
 * long original size, long last node offset, then a CRC-32 of those first 24 bytes. forVersion
 * resets the fields for a new file, with the node offset just past the header. readFrom checks
 * signature, checksum and version before it sets any field, so a failed read leaves the object as
 * it was.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Checksum;

import org.obberen.cc.io.Channels;
import org.obberen.crc.CRC32;

/**
 * The header at the start of a nao file: signature, version, original (uncompressed) size, the
 * position where the next node goes, and a CRC-32 of what precedes it. All big-endian.
 */
public class NaoHeader {
	public static final int SIZE = 28;
	protected static final byte[] SIGNATURE = { (byte) 0x89, 'N', 'A', 'O' };

	protected int version;
	protected long originalSize;
	protected long lastNodeOffset;

	public NaoHeader forVersion(int version) {
		this.version = version;
		originalSize = 0;
		lastNodeOffset = SIZE;
		return this;
	}

	public long getOriginalSize() {
		return originalSize;
	}
	public void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}
	public long getLastNodeOffset() {
		return lastNodeOffset;
	}
	public void setLastNodeOffset(long lastNodeOffset) {
		this.lastNodeOffset = lastNodeOffset;
	}

	public void writeTo(FileChannel ch) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(SIZE);
		bb.put(SIGNATURE).putInt(version)
			.putLong(originalSize).putLong(lastNodeOffset);
		bb.putInt(crc(bb));
		// Writes go at the buffer's own position, so the header lands at file offset 0 whatever
		// the channel's position.
		bb.flip();
		while (bb.hasRemaining()) ch.write(bb, bb.position());
	}

	public void readFrom(FileChannel ch) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(SIZE);
		int n = Channels.readFully(ch, bb, 0);
		byte[] signature = new byte[SIGNATURE.length];
		bb.flip();
		// On a short read nothing is taken from the buffer, so the check below rejects the file.
		if (n == SIZE) bb.get(signature);
		if (!java.util.Arrays.equals(signature, SIGNATURE))
			throw new BadNaoSignatureException("Not a nao file");
		int v = bb.getInt();
		long osize = bb.getLong();
		long lno = bb.getLong();
		// Taken once the three fields are read, at position 24, so it sums the same bytes writeTo
		// summed.
		int computed = crc(bb);
		int stored = bb.getInt();
		if (stored != computed)
			throw new HeaderChecksumMismatchException
				("nao header", stored, computed);
		if (v != 1)
			throw new NaoFormatException("Unsupported nao version " + v);
		version = v;
		originalSize = osize;
		lastNodeOffset = lno;
	}

	/**
	 * CRC-32 of the buffer's bytes before its position.
	 */
	protected static int crc(ByteBuffer bb) {
		Checksum crc = CRC32.newFastest();
		crc.update(bb.array(), 0, bb.position());
		return (int) crc.getValue();
	}
}
