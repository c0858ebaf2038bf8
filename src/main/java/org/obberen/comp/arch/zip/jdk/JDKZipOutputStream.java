/*
 * Writes an archive by forwarding every call to java.util.zip.ZipOutputStream, exposed as the
 * library's ZipOutputStream. Callers follow the JDK's order: putNextEntry, write that entry's
 * bytes, closeEntry, repeat, then finish or close. Entries must be JDK entries, usually made by
 * build or clone here, which attach this stream as their container. The configuration setters map
 * onto the JDK stream's archive comment, default method and level.
 */
package org.obberen.comp.arch.zip.jdk;

import java.io.IOException;
import java.io.OutputStream;

import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipMethod;
import org.obberen.comp.arch.zip.ZipOutputStream;

public class JDKZipOutputStream extends ZipOutputStream {
    // *****************************************************************
    // IMMUTABLE

    protected final JDKZipImplementation impl;
    protected final java.util.zip.ZipOutputStream zout;

    public JDKZipOutputStream(JDKZipImplementation impl, OutputStream out) {
	this.impl = impl;
	// The JDK stream wraps the caller's stream, so closing this object also closes out through
	// that chain.
	zout = new java.util.zip.ZipOutputStream(out);
    }

    @Override
    public void write(int c) throws IOException {
	zout.write(c);
    }

    @Override
    public void write(byte bs[]) throws IOException {
	// Routes through the three-argument write so every array write reaches zout the same way. A
	// null array throws NullPointerException at bs.length.
	write(bs, 0, bs.length);
    }

    @Override
    public void write(byte bs[], int off, int len) throws IOException {
	zout.write(bs, off, len);
    }

    @Override
    public void flush() throws IOException {
	zout.flush();
    }

    @Override
    public void close() throws IOException {
	zout.close();
    }

    // *****************************************************************
    // CONFIGURATION

    @Override
    public void setComment(String comment) {
	zout.setComment(comment);
    }

    @Override
    public void setMethod(ZipMethod method) {
	// Sets the default method for later entries that do not set their own. UNKNOWN is rejected by
	// toNativeMethod with IllegalArgumentException.
	zout.setMethod(JDKZipImplementation.toNativeMethod(method));
    }

    @Override
    public void setLevel(int level) {
	// Applies to deflated entries. The JDK accepts -1 to 9 and throws IllegalArgumentException for
	// other values.
	zout.setLevel(level);
    }

    // *****************************************************************
    // ZIP

    @Override
    public void putNextEntry(ZipEntry e) throws IOException {
	// cast throws IllegalArgumentException for non-JDK entries. The entry's container is not
	// compared here, unlike in JDKZipFile.getInputStream.
	zout.putNextEntry(impl.cast(e).getJDKEntry());
    }

    @Override
    public void closeEntry() throws IOException {
	zout.closeEntry();
    }

    @Override
    public void finish() throws IOException {
	zout.finish();
    }

    // *****************************************************************
    // FACTORIES

    @Override 
    public JDKZipImplementation getImplementation() {
	return impl;
    }

    @Override
    public JDKZipEntry build(String name) {
	return impl.build(this, name);
    }

    @Override
    public JDKZipEntry clone(ZipEntry other) {
	return impl.clone(this, other);
    }
}
