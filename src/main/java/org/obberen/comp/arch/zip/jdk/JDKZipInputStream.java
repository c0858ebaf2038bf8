/*
 * Puts the sequential ZipInputStream contract on top of the JDK's java.util.zip.ZipInputStream.
 * Reads, entry moves and closing all go to that one wrapped stream, so read gives the data of the
 * entry that getNextEntry last reached. Entries are built through the JDKZipImplementation given
 * at construction, which makes them belong to this stream.
 */
package org.obberen.comp.arch.zip.jdk;

import java.io.IOException;
import java.io.InputStream;

import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipInputStream;

/**
 * A ZipInputStream that forwards every call to java.util.zip.ZipInputStream.
 */
public class JDKZipInputStream extends ZipInputStream {
    // *****************************************************************
    // IMMUTABLE

    protected final JDKZipImplementation impl;
    /**
     * The one JDK stream behind every call; it owns the InputStream passed in.
     */
    protected final java.util.zip.ZipInputStream zin;

    public JDKZipInputStream(JDKZipImplementation impl, InputStream in) {
	this.impl = impl;
	zin = new java.util.zip.ZipInputStream(in);
    }

    @Override
    public int read() throws IOException {
	// Returns -1 at the end of the current entry, not only at the end of the archive.
	return zin.read();
    }

    @Override
    public int read(byte bs[], int off, int len) throws IOException {
	return zin.read(bs, off, len);
    }

    @Override
    public void close() throws IOException {
	zin.close();
    }

    // *****************************************************************
    // ZIP

    @Override
    public JDKZipEntry getNextEntry() throws IOException {
	// Entries read here have this stream as their container.
	java.util.zip.ZipEntry e = zin.getNextEntry();
	// A null from the JDK, the end of the entries, is passed on as it is.
	return (e == null) ? null : new JDKZipEntry(this, e);
    }

    @Override
    public void closeEntry() throws IOException {
	zin.closeEntry();
    }

    // *****************************************************************
    // FACTORIES

    @Override
    public JDKZipImplementation getImplementation() {
	return impl;
    }

    @Override
    public JDKZipEntry build(String name) {
	// Building goes through impl with this stream as the container, so entries it makes are
	// counted as this stream's own.
	return impl.build(this, name);
    }

    @Override
    public JDKZipEntry clone(ZipEntry other) {
	return impl.clone(this, other);
    }
}
