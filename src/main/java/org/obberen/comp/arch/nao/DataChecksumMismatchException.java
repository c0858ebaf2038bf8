/*
 * Format exception holding the stored and computed data hash bytes, both shown in hex in its
 * message.
 */
package org.obberen.comp.arch.nao;

import org.obberen.cc.lang.Structural;

public class DataChecksumMismatchException
	extends NaoFormatException
{
	/* Stored data */
	public final byte[] storedCRC;
	public final byte[] computedCRC;

	/* Constructor */
	public DataChecksumMismatchException(
		byte[] storedCRC,
		byte[] computedCRC)
	{
		super(
			"Stored CRC (" +
			Structural.toHexString(storedCRC) +
			") and computed CRC ("+
			Structural.toHexString(computedCRC) + ") of data node differ"
		);
		// The arrays are kept by reference as passed, so a later change by the caller shows
		// through these fields.
		this.storedCRC = storedCRC;
		this.computedCRC = computedCRC;
	}
}
