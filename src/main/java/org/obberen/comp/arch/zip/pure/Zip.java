/*
 * Holds the numeric constants of the zip format (record signatures, flag bits, compression method
 * codes, creator system codes) and the helpers that decode them. withSizes and withUTF8 test bits
 * of an entry's general-purpose flag word, and method maps a method code onto ZipMethod. The two
 * fromMSDOSDateTime overloads and toMSDOSDateTime convert between epoch milliseconds and the
 * packed MS-DOS date and time words, with the date in the high 16 bits and the time in the low 16
 * bits. All calendar work uses the JVM default time zone.
 */
package org.obberen.comp.arch.zip.pure;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.obberen.comp.arch.zip.ZipMethod;

/** Constants and utility methods */
public class Zip {
	/** Maximum value of an unsigned integer */
	public static final long MAX_UINT		= 4294967295L;
	/** Firts value above or equals to 0 out of unsigned integer range */
	public static final long BOUND_UINT		= MAX_UINT + 1L;

	/** Constant used to fill 64 bits fields replacing a 'huge' value */
	public static final long HINT64 		= MAX_UINT;

	/**
	 * Each signature is the 32-bit value that a little-endian int read, such as ZipScanner.sint,
	 * returns at the start of the matching record.
	 */
	public static final int LOCAL_FILE_HEADER_SIGNATURE = 0x04034b50;
	public static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;
	public static final int FILE_HEADER_SIGNATURE = 0x02014b50;
	public static final int END_CENTRAL_DIRECTORY64_SIGNATURE = 0x06064b50;
	public static final int END_CENTRAL_DIRECTORY_LOCATOR_SIGNATURE = 0x07064b50;
	public static final int END_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;

	/**
	 * The fixed part of a central directory file header, before its variable-length name, extra
	 * field and comment.
	 */
	public static final int FILE_HEADER_MIN_SIZE = 46;

	// Creator of archive
	public static final int CREATOR_DOS		= 0;
	public static final int CREATOR_AMIGA	= 1;
	public static final int CREATOR_OPENVMS	= 2;
	public static final int CREATOR_UNIX	= 3;
	public static final int CREATOR_VMCMS	= 4;
	public static final int CREATOR_ATARIST	= 5;
	public static final int CREATOR_OS2HPFS	= 6;
	public static final int CREATOR_MACINTOSH = 7;
	public static final int CREATOR_ZSYSTEM	= 8;
	public static final int CREATOR_CPM		= 9;
	public static final int CREATOR_NTFS	= 10;
	public static final int CREATOR_MVS		= 11;
	public static final int CREATOR_VSE		= 12;
	public static final int CREATOR_ACORNRISC= 13;
	public static final int CREATOR_VFAT	= 14;
	public static final int CREATOR_ALTMVS	= 15;
	public static final int CREATOR_BEOS	= 16;
	public static final int CREATOR_TANDEM	= 17;
	public static final int CREATOR_OS400	= 18;
	public static final int CREATOR_OSX		= 19;

	/**
	 * Indexed by the CREATOR_* values: its twenty entries line up with codes 0 to 19. Any larger
	 * code is out of the array's bounds.
	 */
	public static final String[] CREATORS = {
		"MS-DOS and OS/2 (FAT / VFAT / FAT32 file systems)",
		"Amiga",
		"OpenVMS",
		"UNIX",
		"VM/CMS",
		"Atari ST",
		"OS/2 H.P.F.S.",
		"Macintosh",
		"Z-System",
		"CP/M",
		"Windows NTFS",
		"MVS (OS/390 - Z/OS)",
		"VSE",
		"Acorn Risc",
		"VFAT",
		"alternate MVS",
		"BeOS",
		"Tandem",
		"OS/400",
		"OS/X (Darwin)"
	};

	/**
	 * Bits of an entry's general-purpose flag word, tested with a bitwise and.
	 */
	public static final int ENCRYPTED_MASK = 0x1;
	public static final int HAS_DATA_DESCRIPTOR_MASK = 0x8;
	public static final int METHOD_MASK = 0x6;
	public static final int PATCHED_MASK = 0x20;
	public static final int STRONG_ENCRYPTION_MASK = 0x40;
	public static final int UTF8_MASK = 1 << 11;

	// Flag set when zipping exclude some files
	public static final int SELECTED_MASKED_MASK = 1 << 13;

	/**
	 * Values of an entry's method field; only METHOD_STORED and METHOD_DEFLATED map to a known
	 * ZipMethod in method().
	 */
	public static final int METHOD_STORED		= 0;
	public static final int METHOD_SHRUNK		= 1;
	public static final int METHOD_REDUCED_1	= 2;
	public static final int METHOD_REDUCED_2	= 3;
	public static final int METHOD_REDUCED_3	= 4;
	public static final int METHOD_REDUCED_4	= 5;
	public static final int METHOD_IMPLODED		= 6;
	public static final int METHOD_TOKENINZING	= 7;
	public static final int METHOD_DEFLATED		= 8;
	public static final int METHOD_DEFLATED64	= 9;
	public static final int METHOD_IMPLODING	= 10;
	public static final int METHOD_RESERVED_11	= 11;
	public static final int METHOD_BZIP2		= 12;
	public static final int METHOD_RESERVED_13	= 13;
	public static final int METHOD_LZMA			= 14;
	public static final int METHOD_RESERVED_15	= 15;
	public static final int METHOD_RESERVED_16	= 16;
	public static final int METHOD_RESERVED_17	= 17;
	public static final int METHOD_IBM_TERSE	= 18;
	public static final int METHOD_IBM_LZ77		= 19;

	public static final int METHOD_WAVPACK		= 97;
	public static final int METHOD_PMDD			= 98;

	/** Returns true if the sizes are in the header, i.e. there is no data descriptor */
	public static boolean withSizes(int flags) {
		// A set bit 3 means the sizes and CRC follow the data in a data descriptor.
		return (flags & HAS_DATA_DESCRIPTOR_MASK) == 0;
	}

	public static boolean withUTF8(int flags) {
		// Bit 11 marks the entry name and comment as UTF-8 encoded.
		return (flags & UTF8_MASK) != 0;
	}

	/**
	 * Every code other than stored (0) and deflated (8) yields ZipMethod.UNKNOWN.
	 */
	public static ZipMethod method(int method) {
		switch (method) {
			case METHOD_STORED: return ZipMethod.STORED;
			case METHOD_DEFLATED: return ZipMethod.DEFLATED;
			default:
				return ZipMethod.UNKNOWN;
		}
	}

	/** Returns timestamp from the two MSDOS integers */
	public static long fromMSDOSDateTime (int date, int time) {
		// Seconds are stored halved in bits 0 to 4, so shifting left doubles them, and the 6-bit
		// mask drops the minute bit that the shift moved to bit 6. For example, time 27439 gives
		// second 30, minute 25 and hour 13.
		int second	= (time << 1) & 0b111111;
		int minute  = (time >>>  5) & 0b111111;
		int hour	= (time >>> 11) & 0b11111;

		int day		= (date) & 0b11111;
		int month	= (date >>> 5) & 0b1111;
		// The year field holds an offset from 1980 in the top 7 bits of the date word.
		int year	= 1980 + (date >>> 9);

		// Calendar months are zero-based, hence month-1. The calendar uses the default time zone.
		Calendar cal = new GregorianCalendar(year, month-1, day, hour, minute, second);

		return cal.getTimeInMillis();
	}

	public static long fromMSDOSDateTime(int datetime) {
		// Splits a combined value laid out as toMSDOSDateTime builds it.
		return fromMSDOSDateTime(datetime >>> 16, datetime & 0xffff);
	}

	/** Returns MSDOS integers for the given timestamp */
	public static int toMSDOSDateTime(long millis) {
		// Odd seconds cannot be represented: the value is halved into the low bits, so 13:25:31
		// encodes to a low word of 27439 and decodes back as 13:25:30.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( millis );

		return	((cal.get(Calendar.YEAR)-1980)	 << 25)
				| ((cal.get(Calendar.MONTH)+1)	 << 21)
				| ( cal.get(Calendar.DAY_OF_MONTH)<<16)
				| ( cal.get(Calendar.HOUR_OF_DAY)<<11)
				| ( cal.get(Calendar.MINUTE)	 << 5)
				| ( cal.get(Calendar.SECOND)	 >>> 1);
	}
}
