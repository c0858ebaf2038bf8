/*
 * Opens a zip file read-only like PureZipFile, but after locating and checking the central
 * directory it reads the whole directory into one little-endian heap buffer and parses it there
 * with ParsingZipEntry. Each entry keeps a view into that buffer, so entries are built once at
 * load time and handed out directly by getEntry and entries. Entry data is read through the
 * scanner from the local header offset held in the entry's central header. build and clone always
 * throw.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipException;

import org.obberen.cc.lang.Exceptions;
import org.obberen.cc.lang.Function1;
import org.obberen.cc.util.Iterators;
import org.obberen.comp.arch.zip.IllegalEntryException;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipImplementation;

public class PureZipFile2 implements ZipFile {
    
    //======================================================================
    // Components
    //======================================================================
    
    protected final PureZipImplementation impl;
    protected final ZipFileScanner scn;
    protected final Map<String,ParsingZipEntry> name2entry;
    /**
     * Shared by every ParsingZipEntry, which decode their fields from it on demand, so it must
     * stay as is while entries are used.
     */
    protected ByteBuffer cd;
    
    //======================================================================
    // Constructors
    //======================================================================
    
    public PureZipFile2(PureZipImplementation impl, File file)
        throws IOException {
        this.impl = impl;
        this.scn = new ZipFileScanner(file);
        this.name2entry = new LinkedHashMap<String,ParsingZipEntry>();
        this.cd = null;
        try {
            loadEntries();
        } catch (IOException | RuntimeException e) {
            scn.close();
            throw e;
        }
    }
    
    protected void loadEntries() throws IOException {
        // Load end-of-central-directory
        EndOfCentralDirectory eocd = new EndOfCentralDirectory();
        if (!scn.loadEndOfCentralDirectory(eocd))
            throw new ZipException(
                "Doesn't seem a correct/complete zip file: " +
                "Cannot locate `end of central directory'");
        // Zip64 and overflowed fields
        if (eocd.mayBeZip64())
            scn.loadEndOfCentralDirectory64(eocd);
        if (eocd.seemsOverflow())
            if (!eocd.fixOverflow())
                throw new ZipException(
                    "The zip file is so large that some fields have " +
                    "been overflow this library has tried but failed " +
                    "to solve the problem");
        System.err.println(eocd);
        // Central directory
        long fileLength = scn.getFile().length();
        // Rejects a directory that runs past the end of the file: with a 1000-byte file, offset
        // 900 and size 200, 200 > 100 fails; the Integer.MAX_VALUE limit keeps the int cast below
        // exact.
        if (eocd.cdSize < 0 || eocd.cdOffset < 0
            || eocd.cdSize > Integer.MAX_VALUE
            || eocd.cdOffset > fileLength
            || eocd.cdSize > fileLength - eocd.cdOffset)
            throw new ZipException(
                "Doesn't seem a correct/complete zip file: " +
                "Central directory (offset " + eocd.cdOffset +
                ", size " + eocd.cdSize + ") doesn't fit in a file of " +
                fileLength + " bytes");
        // A heap buffer is required because ParsingZipEntry reads its backing array directly.
        this.cd = ByteBuffer.allocate((int)eocd.cdSize);
        this.cd.order(ByteOrder.LITTLE_ENDIAN);
        scn.read(this.cd, eocd.cdOffset);
        // flip sets position 0 and the limit at the end of the bytes read, so parsing covers only
        // those bytes.
        this.cd.flip();
        int entryno;
        // Same stop rule as PureZipFile: the declared count, or bytes still left in the buffer.
        for (entryno = 0;
               entryno < eocd.cdEntries || cd.hasRemaining();
             entryno++) {
            ParsingZipEntry entry;
            try {
                // Each successful parse advances the buffer's position to the next header.
                entry = ParsingZipEntry.fromBuffer(this, cd);
            } catch (IOException e) {
                // Past the declared count a header that fails to parse ends the loop silently;
                // within the count it is fatal.
                if (entryno >= eocd.cdEntries)
                    break;
                throw Exceptions.initCause(
                        new IOException(
                            "Cannot load entry " + (entryno + 1) + "/" +
                            eocd.cdEntries + ": " + e.getMessage()),
                        e);
            }
            // A repeated name replaces the earlier entry but keeps its first place in iteration
            // order.
            name2entry.put(entry.name, entry);
        }
        eocd.entriesFound(entryno);
    }
    
    //======================================================================
    // Interface with ZipFile
    //======================================================================
    
    @Override
    public ZipImplementation getImplementation() {
        return impl;
    }
    
    @Override
    public ZipEntry build(String name) throws ZipException {
        throw new ZipException(
            "Cannot create new entries: read-only container");
    }
    
    @Override
    public ZipEntry clone(ZipEntry other) throws ZipException {
        throw new ZipException(
            "Cannot create new entries: read-only container");
    }
    
    @Override
    public String getName() {
        return scn.getFile().toString();
    }
    
    @Override
    public int size() {
        return name2entry.size();
    }
    
    @Override
    public ZipEntry getEntry(String name) {
        // Returns the same entry object on every call, or null when the name is unknown.
        return name2entry.get(name);
    }
    
    @Override
    public Iterator<ZipEntry> iterator() {
        return entries();
    }
    
    @Override
    public Iterator<ZipEntry> entries() {
        return Iterators.map(new Function1<ParsingZipEntry,ZipEntry>() {
                public ZipEntry eval(ParsingZipEntry entry) {
                    return entry;
                }
            }, name2entry.values().iterator());
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        // Only entries parsed by this container are accepted, since the offset is read from this
        // container's buffer.
        if (!(entry instanceof ParsingZipEntry) || entry.getContainer() != this)
            throw new IllegalEntryException();
        // The local header offset is at 42 in the entry's central directory header.
        return scn.getFileDataAt(((ParsingZipEntry)entry).uint(42));
    }

    @Override
    public void close() throws IOException {
        scn.close();
        name2entry.clear();
    }
    
}
