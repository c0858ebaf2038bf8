/*
 * Adapts a java.util.zip.ZipEntry to the library's ZipEntry abstraction and pairs it with the
 * container (file or output stream) that produced it. Each getter and setter forwards straight to
 * the wrapped JDK entry, so changes made here are seen by anyone holding getJDKEntry(). Only the
 * compression method is translated, through JDKZipImplementation's static conversions.
 */
package org.obberen.comp.arch.zip.jdk;

import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipMethod;

public class JDKZipEntry extends ZipEntry.Skeleton {
    // *****************************************************************
    // IMMUTABLE

    protected final Container builder;
    protected final java.util.zip.ZipEntry entry;

    /**
     * Protected, so construction is left to this package and subclasses. The container reference
     * is what JDKZipFile.getInputStream compares by identity to reject entries from elsewhere.
     */
    protected JDKZipEntry(Container builder, java.util.zip.ZipEntry entry) {
	this.builder = builder;
	this.entry = entry;
    }

    public java.util.zip.ZipEntry getJDKEntry() {
	return entry;
    }

    @Override
    public Container getContainer() {
	return builder;
    }

    @Override
    public JDKZipEntry cloned() {
	// The JDK copy constructor gives the clone its own entry object, so setters on the clone leave
	// this one alone. The clone keeps the same container.
	return new JDKZipEntry(builder, new java.util.zip.ZipEntry(entry));
    }

    // *****************************************************************
    // OBSERVERS

    @Override
    public String getName() {
	return entry.getName();
    }

    @Override
    public boolean isDirectory() {
	return entry.isDirectory();
    }

    @Override
    public String getComment() {
	return  entry.getComment();
    }

    @Override
    public void setComment(String comment) {
	entry.setComment(comment);
    }

    @Override
    public long getCompressedSize() {
	return entry.getCompressedSize();
    }

    @Override
    public void setCompressedSize(long size) {
	entry.setCompressedSize(size);
    }

    @Override
    public long getCrc() {
	return entry.getCrc();
    }

    @Override
    public void setCrc(long crc) {
	entry.setCrc(crc);
    }

    @Override
    public byte[] getExtra() {
	return entry.getExtra();
    }

    @Override
    public void setExtra(byte[] extra) {
	entry.setExtra(extra);
    }

    @Override
    public ZipMethod getMethod() {
	// A native value other than STORED or DEFLATED comes back as ZipMethod.UNKNOWN.
	return JDKZipImplementation.fromNativeMethod(entry.getMethod());
    }

    @Override
    public void setMethod(ZipMethod method) {
	// toNativeMethod throws IllegalArgumentException for UNKNOWN, so that value can never be
	// stored here.
	entry.setMethod(JDKZipImplementation.toNativeMethod(method));
    }

    @Override
    public long getSize() {
	return entry.getSize();
    }

    @Override
    public void setSize(long size) {
	entry.setSize(size);
    }

    @Override
    public long getTime() {
	return entry.getTime();
    }

    @Override
    public void setTime(long time) {
	entry.setTime(time);
    }
}
