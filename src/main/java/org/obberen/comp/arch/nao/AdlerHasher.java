/*
 * Hasher model for 4-byte Adler-32 checksums, each new instance wrapping a fresh Adler32 in a
 * Checksum4Hasher.
 */
package org.obberen.comp.arch.nao;

import java.util.zip.Adler32;

public class AdlerHasher
	extends Model.Skeleton
	implements HasherModel
{
	/* Constructor */
	public AdlerHasher(int id) {
		super(id, "Adler");
	}

	/* HasherModel */
	public int hashSize() {
		return 4;
	}
	public Hasher newInstance() {
		return new Checksum4Hasher(this, new Adler32());
	}
}
