/*
 * Reads an archive on disk through java.util.zip.ZipFile and presents it through the library's
 * ZipFile interface. getEntry and the iterators wrap each JDK entry in a new JDKZipEntry whose
 * container is this object. getInputStream accepts only entries whose container is this very file.
 * Entry creation and cloning are delegated to the shared JDKZipImplementation, and close() closes
 * the underlying JDK file.
 */
package org.obberen.comp.arch.zip.jdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.obberen.cc.lang.Function1;
import org.obberen.cc.util.Iterators;
import org.obberen.comp.arch.zip.IllegalEntryException;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipImplementation;

public class JDKZipFile implements ZipFile {
    /**
     * These are the JDK open flags, re-exported so JDKZipImplementation.openFile can pass them
     * when it turns its mode string into a number.
     */
    public static final int OPEN_READ = java.util.zip.ZipFile.OPEN_READ;
    public static final int OPEN_DELETE = java.util.zip.ZipFile.OPEN_DELETE;

    // *****************************************************************
    // IMMUTABLE

    protected final JDKZipImplementation impl;
    protected final java.util.zip.ZipFile zf;

    /**
     * The JDK constructor opens and reads the archive at once and throws IOException if it cannot.
     * mode is a bitmask of OPEN_READ, optionally with OPEN_DELETE.
     */
    protected JDKZipFile(JDKZipImplementation impl, File file, int mode)
	throws IOException {
	this.impl = impl;
	zf = new java.util.zip.ZipFile(file, mode);
    }

    @Override
    public ZipImplementation getImplementation() {
	return impl;
    }

    @Override
    public ZipEntry build(String name) {
	return impl.build(this, name);
    }

    @Override
    public ZipEntry clone(ZipEntry other) {
	return impl.clone(this, other);
    }

    @Override
    public String getName() {
	return zf.getName();
    }

    @Override
    public int size() {
	return zf.size();
    }

    @Override
    public ZipEntry getEntry(String name) {
	java.util.zip.ZipEntry e = zf.getEntry(name);
	// Returns null when the name is absent. Each call builds a new wrapper, so two lookups of the
	// same name give distinct objects.
	return (e == null) ? null : new JDKZipEntry(this, e);
    }

    @Override
    public Iterator<ZipEntry> iterator() {
	return entries();
    }

    @Override
    public Iterator<ZipEntry> entries() {
	// Each JDK entry from the enumeration gets this file as its container, which lets it pass the
	// ownership check in getInputStream.
	return Iterators.map(new Function1<java.util.zip.ZipEntry, ZipEntry>() {
		@Override
		public ZipEntry eval(java.util.zip.ZipEntry value) {
		    return new JDKZipEntry(JDKZipFile.this, value);
		}
	    }, Iterators.<java.util.zip.ZipEntry>from(zf.entries()));
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
    	// cast rejects entries of other implementations. The identity test then rejects JDK
    	// entries owned by another file or by an output stream.
    	JDKZipEntry myentry = impl.cast(entry);
    	if(myentry.getContainer() != this)
    	    throw new IllegalEntryException();
	return zf.getInputStream(myentry.getJDKEntry());
    }

    @Override
    public void close() throws IOException {
	zf.close();
    }
}
