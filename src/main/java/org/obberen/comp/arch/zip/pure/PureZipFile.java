/*
 * Opens a zip file read-only: it finds the end-of-central-directory record, reads the Zip64 record
 * and repairs overflowed fields when that record hints at them, then walks the central directory
 * with EntryLocation.fromFileHeader and indexes each location by name. Entries are handed out on
 * demand as new DelayedZipEntry objects wrapping a location, and loadEntry can reread a full
 * header as a LoadedZipEntry. Entry data is read through the scanner from the local header offset.
 * build and clone always throw, and close releases the scanner and empties the index.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

public class PureZipFile implements ZipFile {
    
    //======================================================================
    // Components
    //======================================================================
    
    protected final PureZipImplementation impl;
    protected final ZipFileScanner scn;
    /**
     * Keeps central directory order; a repeated name replaces the earlier location but keeps its
     * first place in the order, and size counts distinct names.
     */
    protected final Map<String,EntryLocation> name2location;
    
    //======================================================================
    // Constructors
    //======================================================================
    
    public PureZipFile(PureZipImplementation impl, File file)
        throws IOException {
        this.impl = impl;
        this.scn = new ZipFileScanner(file);
        this.name2location = new LinkedHashMap<String,EntryLocation>();
        // Any failure while loading closes the scanner before rethrowing, so a failed constructor
        // does not leave the file open.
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
        // The Zip64 record is looked for only when the end record hints at it.
        if (eocd.mayBeZip64())
            scn.loadEndOfCentralDirectory64(eocd);
        // The ZipException is thrown only when overflowed fields are suspected and fixOverflow
        // cannot repair them.
        if (eocd.seemsOverflow())
            if (!eocd.fixOverflow())
                throw new ZipException(
                    "The zip file is so large that some fields have " +
                    "been overflow this library has tried but failed " +
                    "to solve the problem");
        System.err.println(eocd);
        // Central directory
        scn.seek(eocd.cdOffset);
            // The loop below uses this as a second stop condition, besides the declared entry
            // count.
            long cdBound = eocd.cdBound();
        int entry;
        // Keeps reading past the declared count while the scanner is still before the directory's
        // end, so more headers than the record declares can still be loaded.
        for (entry = 0;
               entry < eocd.cdEntries ||
               scn.offset() < cdBound;
             entry++) {
            EntryLocation el;
            try {
                el = EntryLocation.fromFileHeader(scn);
            } catch (IOException e) {
                // Past the declared count a bad header simply ends the loop; within it the error
                // is fatal, e.g. a failure on the second of 3 reports "Cannot load entry 2/3".
                if (entry >= eocd.cdEntries)
                    break;
                throw Exceptions.initCause(
                        new IOException(
                            "Cannot load entry " + (entry + 1) + "/" +
                            eocd.cdEntries + ": " + e.getMessage()),
                        e);
            }
            name2location.put(el.name, el);
        }
        // Passes back the number of headers actually read, which can differ from the declared
        // count.
        eocd.entriesFound(entry);
    }
    
    /**
     * Moves the shared scanner to the header before parsing it.
     */
    protected LoadedZipEntry loadEntry(EntryLocation loc) throws IOException {
        scn.seek(loc.entryHeaderOffset);
        return LoadedZipEntry.fromFileHeader(this, scn);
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
        return name2location.size();
    }
    
    @Override
    public ZipEntry getEntry(String name) {
        // Returns null for an unknown name; otherwise a new wrapper on each call, so two lookups
        // do not return the same object.
        EntryLocation loc = name2location.get(name);
        return ((loc == null)
                ? null
                : new DelayedZipEntry(this, loc));
    }
    
    @Override
    public Iterator<ZipEntry> iterator() {
        return entries();
    }
    
    @Override
    public Iterator<ZipEntry> entries() {
        return Iterators.map(new Function1<EntryLocation,ZipEntry>() {
                public ZipEntry eval(EntryLocation loc) {
                    return new DelayedZipEntry(PureZipFile.this, loc);
                }
            }, name2location.values().iterator());
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        // The entry must be a PureZipEntry of this very container, since only its location gives
        // the offset used below.
        if (!(entry instanceof PureZipEntry))
            throw new IllegalEntryException();
        PureZipEntry pentry = (PureZipEntry)entry;
        if (pentry.getContainer() != this)
            throw new IllegalEntryException();
        return scn.getFileDataAt(pentry.getLocation().localHeaderOffset);
    }

    @Override
    public void close() throws IOException {
        // After closing, size reports 0 and lookups return null.
        scn.close();
        name2location.clear();
    }
    
}
