/*
 * Holds what is parsed from the end of a ZIP archive: the classic end-of-central-directory record,
 * the ZIP64 locator and the ZIP64 record, plus helpers that reconcile them. Most offsets and
 * counts start at -1, meaning not read. Each loadFrom method reads from a ZipScanner at a
 * candidate position. It returns false without touching any field when the signature or size
 * checks fail, and otherwise overwrites the fields it covers. loadFrom64Locator must run before
 * loadFrom64, since it sets ecd64Limit, which would otherwise be 0 and fail the bounds check.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;

import org.obberen.cc.io.Charsets;

public class EndOfCentralDirectory {
    /**
     * 22 is the fixed part of the classic record. 65557 is that plus the largest comment a 16-bit
     * length allows: 22 + 65535.
     */
    public static final int MIN_SIZE = 22;
    public static final int MAX_SIZE = 65557;
    public static final int LOCATOR64_SIZE = 20;
    public static final int MIN64_SIZE = 56;

    public long ecd32Offset;
    public long ecd64Offset;
    public long ecd64Limit;
    public short creator = 0;
    public short creatorVersion = 0;
    public int extractionVersion = 0;
    public int totalDisks;
    public int diskNumber;
    public int cdStartDisk;
    public long diskEntries;
    public long cdEntries;
    public long cdSize;
    public long cdOffset;
    public byte[] comment;

    public EndOfCentralDirectory() {
	ecd32Offset = ecd64Offset = -1;
	totalDisks = diskNumber = cdStartDisk = -1;
	diskEntries = cdEntries = cdSize = cdOffset = -1;
    }

    // *****************************************************************
    // PARSING

    public boolean loadFrom32(ZipScanner scn) throws IOException {
	long offset = scn.offset();
	int sig = scn.sint();
	if(sig != Zip.END_CENTRAL_DIRECTORY_SIGNATURE)
	    return false;

	int diskNumber = scn.ushort();
	int cdStartDisk = scn.ushort();
	int diskEntries = scn.ushort();
	int cdEntries = scn.ushort();
	long cdSize = scn.uint();
	long cdOffset = scn.uint();
	int commentLen = scn.ushort();

	// Rejects the candidate when the scanner cannot supply the whole declared comment, so a stray
	// signature near the end of the file is not taken for the record.
	if(scn.needed(commentLen) < commentLen)
	    return false;

	this.ecd32Offset = offset;
	this.diskNumber = diskNumber;
	this.cdStartDisk = cdStartDisk;
	this.diskEntries = diskEntries;
	this.cdEntries = cdEntries;
	this.cdSize = cdSize;
	this.cdOffset = cdOffset;
	this.comment = scn.fullyRaw(commentLen);
	return true;
    }

    public boolean loadFrom64Locator(ZipScanner scn) throws IOException {
	long locatorOffset = scn.offset();
	int sig = scn.sint();
	if(sig != Zip.END_CENTRAL_DIRECTORY_LOCATOR_SIGNATURE)
	    return false;

	int cdStartDisk = scn.sint();
	long ecdOffset = scn.slong();
	int totalDisks = scn.sint();

	this.cdStartDisk = cdStartDisk;
	this.ecd64Offset = ecdOffset;
	this.ecd64Limit = locatorOffset;
	this.totalDisks = totalDisks;
	return true;
    }

    public boolean loadFrom64(ZipScanner scn) throws IOException {
	long offset = scn.offset();
	int sig = scn.sint();
	if(sig != Zip.END_CENTRAL_DIRECTORY64_SIGNATURE)
	    return false;

	long size = scn.slong();
	// The size field counts the bytes after the 12-byte signature-and-size prefix, so it must be
	// at least 56 - 12 = 44. The record must also end by the locator; for example, at offset 1000
	// with size 44 it ends at 1056, which must not exceed ecd64Limit.
	if(MIN64_SIZE - 12 > size || offset + 12 + size > ecd64Limit)
	    return false;

	int creator = scn.ushort();
	int extractionVersion = scn.ushort();
	int diskNumber = scn.sint();
	int cdStartDisk = scn.sint();
	long diskEntries = scn.slong();
	long cdEntries = scn.slong();
	long cdSize = scn.slong();
	long cdOffset = scn.slong();

	// The first field holds the creator system in its high byte and the version in its low byte.
	// For example, 0x031E gives creator 3 and version 30.
	this.creator = (short) (creator >>> 8);
	this.creatorVersion = (short) (creator & 0xFF);
	this.extractionVersion = extractionVersion;
	this.diskNumber = diskNumber;
	this.cdStartDisk = cdStartDisk;
	this.diskEntries = diskEntries;
	this.cdEntries = cdEntries;
	this.cdSize = cdSize;
	this.cdOffset = cdOffset;
	return true;
    }

    // *****************************************************************
    // MASSAGING

    /** @return the ZIP directory upper bound */
    public long cdBound() {
	// The directory must end before the first end record that follows it: the ZIP64 record when
	// one was found, else the classic one.
	return (ecd64Offset == -1) ? ecd32Offset : ecd64Offset;
    }

    public boolean seemsOverflow() {
	// True when the classic record lies past the 32-bit range and the declared directory ends
	// short of the bound. That pattern is what a 32-bit offset that wrapped around produces.
	return ecd32Offset > 0xFFFFFFFFL && cdOffset + cdSize < cdBound();
    }

    public boolean mayBeZip64() {
	// 0xFFFFFFFF in the 32-bit size field is the ZIP64 placeholder value.
	return cdSize == 0xFFFFFFFFL || seemsOverflow();
    }

    public boolean fixOverflow() {
	// Assumes the directory ends exactly at the bound. The new offset is accepted only when it
	// differs from the stored one by a multiple of 2^32. For example, bound 0x1_0000_0100 and size
	// 0x100 give 0x1_0000_0000, which a stored offset of 0 matches.
	long fixOffset = cdBound() - cdSize;
	if((fixOffset - cdOffset) % 0x1_0000_0000L != 0)
	    return false;
	cdOffset = fixOffset;
	return true;
    }

    public void entriesFound(int entries) {
	// Raises both counts to the number actually found. A 16-bit count that wrapped, such as 70000
	// stored as 4464, therefore never stays below the real total.
	if(entries > diskEntries)
	    diskEntries = entries;
	if(entries > cdEntries)
	    cdEntries = entries;
    }

    // *****************************************************************
    // PRETTY PRINT

    @Override
    public String toString() {
	return "EndOfCentraDirectory[" +
	    "ECD offset: " + ecd32Offset +
	    ", ECD offset 64: " + ecd64Offset +
	    ", limit 64: " + ecd64Limit +
	    ", creator: " + creator +
	    ", creator version: " + creatorVersion +
	    ", extraction version: " + extractionVersion +
	    ", total disks: " + totalDisks +
	    ", disk number: " + diskNumber +
	    ", start disk: " + cdStartDisk +
	    ", disk entries: " + diskEntries +
	    ", total entries: " + cdEntries +
	    ", size: " + cdSize +
	    ", offset: " + cdOffset +
	    ", comment: " + Charsets.latin1(comment) +
	    "]";
    }
}
