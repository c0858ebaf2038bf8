package org.obberen.comp.arch.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A way of reading and writing zip archives: the files, streams and entries it makes work
 * together, and only with each other.
 */
public interface ZipImplementation {
    public String getName();

    /** Opens a zip file; mode is "r" to read or "w" to write. */
    public ZipFile openFile(File filename, String mode) throws IOException;

    public ZipInputStream openInputStream(InputStream in) throws IOException;

    public ZipOutputStream openOutputStream(OutputStream out) throws IOException;

    public abstract class Skeleton implements ZipImplementation {
	protected final String name;

	protected Skeleton(String name) {
	    this.name = name;
	}

	@Override
	public String getName() {
	    return name;
	}

	/**
	 * Gives read for the mode "r" and write for "w". A value of -1 marks a mode the
	 * implementation does not support, and gives IllegalArgumentException.
	 */
	protected int numericalMode(String mode, int read, int write) {
	    int n = "r".equals(mode) ? read : "w".equals(mode) ? write : -1;
	    if(n == -1)
		throw new IllegalArgumentException
		    ("Implementation " + name + " does not support mode " + mode);
	    return n;
	}
    }
}
