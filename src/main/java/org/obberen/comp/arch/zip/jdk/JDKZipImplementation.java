/*
 * Singleton factory that binds the library's ZIP abstraction to java.util.zip. It opens files,
 * input streams and output streams as JDK-backed wrappers and creates entries attached to a given
 * container. It also holds the conversions between ZipMethod and the JDK's integer method
 * constants. Every wrapper calls its cast before unwrapping an entry, to make sure the entry came
 * from this implementation.
 */
package org.obberen.comp.arch.zip.jdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipImplementation;
import org.obberen.comp.arch.zip.ZipMethod;

public class JDKZipImplementation extends ZipImplementation.Skeleton {
    /**
     * Shared instance. The constructor is protected, so code outside the package and subclasses
     * obtains the factory here or through getInstance().
     */
    public final static JDKZipImplementation instance =
	new JDKZipImplementation();

    public static JDKZipImplementation getInstance() {
	return instance;
    }

    protected JDKZipImplementation() {
	super("JDK zip");
    }

    @Override
    public JDKZipFile openFile(File filename, String mode)
	throws IOException {
	return new JDKZipFile(this, filename, numericalMode
			      (mode, JDKZipFile.OPEN_READ, -1));
    }

    @Override
    public JDKZipInputStream openInputStream(InputStream in)
	throws IOException {
	return new JDKZipInputStream(this, in);
    }

    @Override
    public JDKZipOutputStream openOutputStream(OutputStream out)
	throws IOException {
	return new JDKZipOutputStream(this, out);
    }

    /**
     * UNKNOWN has no JDK counterpart and is rejected. Every other value maps to STORED unless it
     * is DEFLATED.
     */
    protected static int toNativeMethod(ZipMethod method) {
	if(method == ZipMethod.UNKNOWN)
	    throw new IllegalArgumentException
		("Cannot convert method " +
		 method + " to native method");

	return (method == ZipMethod.DEFLATED) ?
	    java.util.zip.ZipEntry.DEFLATED : java.util.zip.ZipEntry.STORED;
    }

    /**
     * Any other int yields UNKNOWN, including the -1 the JDK reports for an entry whose method was
     * never set.
     */
    protected static ZipMethod fromNativeMethod(int method) {
	return (method == java.util.zip.ZipEntry.STORED) ? ZipMethod.STORED :
	    (method == java.util.zip.ZipEntry.DEFLATED) ? ZipMethod.DEFLATED :
	    ZipMethod.UNKNOWN;
    }

    protected JDKZipEntry cast(ZipEntry entry) {
	// Only JDKZipEntry instances pass. The message names the foreign implementation by asking the
	// entry's own container.
	if(!(entry instanceof JDKZipEntry))
	    throw new IllegalArgumentException
		("Implementation " + getName() +
		 " cannot work with entries from implementation " +
		 entry.getContainer().getImplementation().getName());
	return  (JDKZipEntry) entry;
    }

    protected JDKZipEntry build(ZipEntry.Container builder, String name) {
	// The new JDK entry has only its name set; size, CRC, method and time stay unset until the
	// caller fills them in.
	return new JDKZipEntry(builder, new java.util.zip.ZipEntry(name));
    }

    protected JDKZipEntry clone(ZipEntry.Container builder, ZipEntry other) {
	// The source must pass cast, so it has to be a JDK entry. The copy is attached to the given
	// container, not to the source's.
	return new JDKZipEntry
	    (builder, new java.util.zip.ZipEntry(cast(other).getJDKEntry()));
    }
}
