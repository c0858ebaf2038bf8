package org.obberen.comp.arch.zip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A zip archive with random access to its entries.
 */
public interface ZipFile extends ZipEntry.Container, Iterable<ZipEntry>, Closeable {
    public String getName();

    /** The number of entries. */
    public int size();

    /** The entry of that name, or null when there is none. */
    public ZipEntry getEntry(String name);

    public Iterator<ZipEntry> entries();

    /**
     * The uncompressed data of an entry of this file; entries of other containers give
     * IllegalEntryException.
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException;
}
