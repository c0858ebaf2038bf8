package org.obberen.crc;

import java.util.zip.Checksum;

public class CRC32 {
	/**
	 * The fastest CRC-32 implementation at hand.
	 */
	public static Checksum newFastest() {
		return new FastCRC32b();
	}
}
