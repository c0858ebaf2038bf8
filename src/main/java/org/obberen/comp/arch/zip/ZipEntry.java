package org.obberen.comp.arch.zip;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import org.obberen.cc.lang.Structural;
import org.obberen.cc.text.PrettyPrinter;

/**
 * An entry of a zip archive, made by and belonging to a container. Getters may have to read the
 * archive, so they may throw IOException; read-only entries throw IllegalStateException from
 * their setters.
 */
public interface ZipEntry {
    /**
     * What makes entries: a zip file or a zip stream of some implementation.
     */
    public interface Container {
	public ZipImplementation getImplementation();

	public ZipEntry build(String name) throws IOException;

	/** A copy of other that belongs to this container. */
	public ZipEntry clone(ZipEntry other) throws IOException;
    }

    public Container getContainer();

    /** A copy in the same container; read-only entries may give themselves. */
    public ZipEntry cloned() throws IOException;

    public String getName();

    public boolean isDirectory() throws IOException;

    public ZipMethod getMethod() throws IOException;

    public void setMethod(ZipMethod method);

    public long getSize() throws IOException;

    public void setSize(long size);

    public long getCompressedSize() throws IOException;

    public void setCompressedSize(long size);

    public long getCrc() throws IOException;

    public void setCrc(long crc);

    public long getTime() throws IOException;

    public void setTime(long time);

    public String getComment() throws IOException;

    public void setComment(String comment);

    public byte[] getExtra() throws IOException;

    public void setExtra(byte[] extra);

    public void prettyPrint(PrettyPrinter pp);

    /** True when both entries have the same name and attributes. */
    public boolean equals(ZipEntry other);

    /**
     * Printing and comparison from the getters.
     */
    public abstract class Skeleton implements ZipEntry {
	@Override
	public void prettyPrint(PrettyPrinter pp) {
	    pp.print(getClass().getSimpleName()).print("[").indent().
		print("\nname: ").print(getName());
	    try {
		pp.print(",\nmethod: ").print(getMethod()).
		    print(",\nsize: ").print(getSize()).
		    print(",\ncompressed size: ").print(getCompressedSize()).
		    print(",\ncrc: ").print(Long.toHexString(getCrc())).
		    print(",\ntime: ").print(new Date(getTime())).
		    print(",\ncomment: ").print(getComment());
	    } catch(IOException e) {
		pp.print(",\nCannot get: ").print(e.getMessage());
	    }
	    pp.outdent().print("\n]");
	}

	@Override
	public boolean equals(ZipEntry other) {
	    try {
		return Objects.equals(getName(), other.getName()) &&
		    getMethod() == other.getMethod() &&
		    getSize() == other.getSize() &&
		    getCompressedSize() == other.getCompressedSize() &&
		    getCrc() == other.getCrc() &&
		    getTime() == other.getTime() &&
		    Objects.equals(getComment(), other.getComment()) &&
		    Structural.equals(getExtra(), other.getExtra());
	    } catch(IOException e) {
		return false;
	    }
	}

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    prettyPrint(new PrettyPrinter(sb));
	    return sb.toString();
	}
    }
}
