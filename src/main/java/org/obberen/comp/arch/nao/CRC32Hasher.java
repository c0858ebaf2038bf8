/*
 * Hasher model for 4-byte CRC-32 values, each instance wrapping a new FastCRC32b in a
 * Checksum4Hasher.
 */
package org.obberen.comp.arch.nao;

import org.obberen.crc.FastCRC32b;

public class CRC32Hasher
	extends Model.Skeleton
	implements HasherModel
{
	/* Constructor */
	public CRC32Hasher(int id) {
		super(id, "CRC32");
	}

	/* HasherModel */
	public int hashSize() {
		return 4;
	}
	public Hasher newInstance() {
		return new Checksum4Hasher(this, new FastCRC32b());
	}
}
