package org.obberen.comp.arch.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zip archive sequentially: putNextEntry starts an entry, writing gives its data, and
 * closeEntry ends it.
 */
public abstract class ZipOutputStream extends OutputStream implements ZipEntry.Container {
    public abstract void setComment(String comment);

    /** The method of the entries that do not set their own. */
    public abstract void setMethod(ZipMethod method);

    public abstract void setLevel(int level);

    public abstract void putNextEntry(ZipEntry e) throws IOException;

    public abstract void closeEntry() throws IOException;

    /** Ends the archive but leaves the underlying stream open. */
    public abstract void finish() throws IOException;
}
