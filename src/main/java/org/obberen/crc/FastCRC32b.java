package org.obberen.crc;

import java.util.zip.Checksum;

/**
 * The CRC-32 of zip and gzip (polynomial 0xEDB88320, reflected), as a Checksum. The JDK's
 * CRC32 does the work.
 */
public class FastCRC32b implements Checksum {
	protected final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	public void update(int b) {
		crc.update(b);
	}
	public void update(byte[] bs, int off, int len) {
		crc.update(bs, off, len);
	}
	public long getValue() {
		return crc.getValue();
	}
	public void reset() {
		crc.reset();
	}
}
