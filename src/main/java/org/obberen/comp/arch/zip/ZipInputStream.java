package org.obberen.comp.arch.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zip archive sequentially: getNextEntry moves to the next entry, and reading gives that
 * entry's uncompressed data.
 */
public abstract class ZipInputStream extends InputStream implements ZipEntry.Container {
    /** The next entry, or null at the end of the entries. */
    public abstract ZipEntry getNextEntry() throws IOException;

    /** Skips the rest of the current entry's data. */
    public abstract void closeEntry() throws IOException;
}
