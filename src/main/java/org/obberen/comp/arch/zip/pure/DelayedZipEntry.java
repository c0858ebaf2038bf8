/*
 * Read-only ZIP entry that knows only its name and header offsets up front and loads the full
 * entry from its PureZipFile when first needed. Each attribute getter except getName goes through
 * base(). base() asks the file to load the entry at the stored location and caches the result; a
 * failed load caches nothing, so the next call tries again. Every setter throws
 * IllegalStateException, and cloned() returns the object itself because its attributes cannot be
 * changed through it.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.util.Date;

import org.obberen.cc.text.PrettyPrinter;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipMethod;

public class DelayedZipEntry extends ZipEntry.Skeleton implements PureZipEntry {
    protected final PureZipFile file;
    protected final EntryLocation location;
    /**
     * Stays null until the first successful base() call; after that it holds the loaded entry for
     * reuse.
     */
    protected LoadedZipEntry base;

    public DelayedZipEntry(PureZipFile file, EntryLocation location) {
	this.file = file;
	this.location = location;
	base = null;
    }

    @Override
    public PureZipFile getContainer() {
	return file;
    }

    @Override
    public EntryLocation getLocation() {
	return location;
    }

    @Override
    public ZipEntry cloned() {
	return this;
    }

    @Override
    public String getName() {
	// The name comes from the central directory record, so reading it needs no load and cannot
	// throw.
	return location.name;
    }

    @Override
    public boolean isDirectory() throws IOException {
	return base().isDirectory();
    }

    @Override
    public ZipMethod getMethod() throws IOException {
	return base().getMethod();
    }

    @Override
    public long getSize() throws IOException {
	return base().getSize();
    }

    @Override
    public long getCompressedSize() throws IOException {
	return base().getCompressedSize();
    }

    @Override
    public long getCrc() throws IOException {
	return base().getCrc();
    }

    @Override
    public long getTime() throws IOException {
	return base().getTime();
    }

    @Override
    public String getComment() throws IOException {
	return base().getComment();
    }

    @Override
    public byte[] getExtra() throws IOException {
	return base().getExtra();
    }

    @Override
    public void prettyPrint(PrettyPrinter pp) {
	pp.print("DelayedZipEntry[").indent().
	    print("\nlocation: ").print(location).
	    print(",\nbase: ");
	// Printing triggers a load, so it may read the file. A load failure is printed as its message
	// instead of being thrown, because prettyPrint declares no IOException.
	IOException error = null;
	try { base(); } catch(IOException e) {
	    error = e;
	}
	if(error != null)
	    pp.print("Cannot get: ").print(error.getMessage());
	else pp.print(base);
	pp.outdent().print("\n]");
    }

    @Override
    public boolean equals(ZipEntry other) {
	// Delegates to the loaded entry. When loading fails it reports false rather than throwing.
	try {
	    return base().equals(other);
	} catch(IOException e) {
	    return false;
	}
    }

    // *****************************************************************
    // LOADING

    protected ZipEntry base() throws IOException {
	// file.loadEntry reads the entry at location, and its result is kept so later getters do not
	// read again.
	if(base == null)
	    base = file.loadEntry(location);
	return base;
    }

    // *****************************************************************
    // READ-ONLY SETTINGS

    @Override
    public void setMethod(ZipMethod method) {
	readOnly("method", method);
    }

    @Override
    public void setSize(long size) {
	readOnly("size", size);
    }

    @Override
    public void setCompressedSize(long size) {
	readOnly("compressedSize", size);
    }

    @Override
    public void setCrc(long crc) {
	readOnly("crc", crc);
    }

    @Override
    public void setTime(long time) {
	readOnly("time", new Date(time));
    }

    @Override
    public void setComment(String comment) {
	readOnly("comment", comment);
    }

    @Override
    public void setExtra(byte[] extra) {
	readOnly("extra", extra);
    }

    protected void readOnly(String action, Object value) {
	// Builds a message naming the setter. For example, action "compressedSize" with value 10 ends
	// in "call to setCompressedSize(10)". setTime passes a Date so the time prints readably.
	throw new IllegalStateException
	    ("Cannot change ZipEntry attribute `" + action +
	     "': this is a read-only entry; call to set" +
	     Character.toUpperCase(action.charAt(0)) +
	     action.substring(1) + "(" + value + ")");
    }
}
