/*
 * Transient format exception recording a header's name with its stored and computed int checksums,
 * both printed in hex in the message.
 */
package org.obberen.comp.arch.nao;

public class HeaderChecksumMismatchException
	extends TransientFormatException
{
	/* State */
	public final String headerName;
	public final int storedCRC;
	public final int computedCRC;

	/* Constructor */
	public HeaderChecksumMismatchException(
		String headerName,
		int storedCRC,
		int computedCRC)
	{
		super(
			"Stored CRC (" +
			Integer.toString(storedCRC, 16) +
			") and computed CRC (" +
			Integer.toString(computedCRC, 16) +
			") of " + headerName + " differ");
		this.headerName = headerName;
		this.storedCRC = storedCRC;
		this.computedCRC = computedCRC;
	}

}
