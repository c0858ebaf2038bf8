/*
 * Parses one central directory file header into the entry's name and the offsets of that header
 * and of the entry's local header. loadFromFileHeader reads from the scanner's position and leaves
 * the scanner past the name, extra field and comment. Repeated calls therefore walk the directory
 * one record after another.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.util.zip.ZipException;

import org.obberen.cc.io.Charsets;
import org.obberen.cc.lang.XString;

public class EntryLocation {
    public String name;
    public long localHeaderOffset;
    public long entryHeaderOffset;

    public EntryLocation() {
	name = null;
	localHeaderOffset = entryHeaderOffset = -1;
    }

    // *****************************************************************
    // PARSING

    public static EntryLocation fromFileHeader(ZipScanner scn)
	throws IOException {
	EntryLocation el = new EntryLocation();
	el.loadFromFileHeader(scn);
	return el;
    }

    public void loadFromFileHeader(ZipScanner scn) throws IOException {
	long entryHeaderOffset = scn.offset();
	int sig = scn.sint();
	// A wrong signature throws ZipException instead of returning false, and leaves all fields
	// unchanged.
	if(sig != Zip.FILE_HEADER_SIGNATURE) {
	    throw new ZipException("Not a file header");
	}

	// Fixed-width skips: 4 bytes of version fields; after the flags, 18 bytes of method, time,
	// date, CRC and both sizes; after the lengths, 8 bytes of disk number and attributes.
	scn.skip(4);
	int flags = scn.ushort();
	scn.skip(18);
	int namelen = scn.ushort();
	int extralen = scn.ushort();
	int commentlen = scn.ushort();
	scn.skip(8);
	long localHeaderOffset = scn.uint();
	byte[] name = scn.fullyRaw(namelen);
	scn.skip(extralen + commentlen);

	// Decodes as UTF-8 only when the flags say so, otherwise as code page 437.
	this.name = XString.newInstance
	    (name, Zip.withUTF8(flags)
	     ? Charsets.Required.UTF8 : Charsets.CP437);
	// Fields are assigned only after every read has succeeded, so a failed read leaves the object
	// as it was.
	this.localHeaderOffset = localHeaderOffset;
	this.entryHeaderOffset = entryHeaderOffset;
    }

    // *****************************************************************
    // PRETTY PRINTING

    @Override
    public String toString() {
	return "EntryLocation[" +
	    "name: " + name +
	    ", local header offset: " + localHeaderOffset +
	    ", entry header offset: " + entryHeaderOffset +
	    "]";
    }
}
