/*
 * Entries are read in stream order: getNextEntry drains the current entry, reads the next local
 * header and chooses between copying stored bytes and inflating. Once an entry's data ends, read
 * gives back the inflater's unused input to the scanner, reads the data descriptor and compares
 * the CRC. The two flags gate which calls do anything. One Inflater and one CRC object are created
 * on the first entry, reset and reused for later ones, and the inflater is ended on close.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.obberen.cc.io.Streams;
import org.obberen.cc.lang.Exceptions;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipImplementation;
import org.obberen.comp.arch.zip.ZipInputStream;
import org.obberen.comp.arch.zip.ZipMethod;
import org.obberen.crc.FastCRC32b;

/**
 * Reads a zip stream header by header, inflating each deflated entry's data and checking its CRC
 * once the data ends.
 */
public class PureZipInputStream extends ZipInputStream {
    
    //----------------------------------------------------------------------
    // Components
    //----------------------------------------------------------------------
    
    protected final ZipImplementation impl;
    protected final ZipStreamScanner scn;
    /**
     * Set once a non-local-header signature is met or on close; after that getNextEntry returns
     * null.
     */
    protected boolean noMoreEntries;
    /**
     * True before the first entry and after each entry's data ends, so read returns -1 in those
     * states.
     */
    protected boolean noMoreData;
    protected LoadedZipEntry entry;
    protected Inflater uncomp;
    protected FastCRC32b crc;
    /**
     * Bytes left of a stored entry's data, whose size is in its local header; -1 when the data
     * goes through the inflater.
     */
    protected long stored;
    
    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    
    public PureZipInputStream(ZipImplementation impl, InputStream is) {
        this.impl = impl;
        this.scn = new ZipStreamScanner(is);
        this.noMoreEntries = false;
        this.noMoreData = true;
        // Below not needed but make things clear
        this.entry = null;
        this.uncomp = null;
        this.crc = null;
    }
    
    //----------------------------------------------------------------------
    // Interface with AutoCloseable
    //----------------------------------------------------------------------
    
    /**
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws IOException {
        // end releases the inflater's native memory; clearing the field stops it being used again.
        if (uncomp != null) {
            uncomp.end();
            uncomp = null;
        }
        noMoreData = true;
        noMoreEntries = true;
        scn.close();
    }
    
    //----------------------------------------------------------------------
    // Interface with Container
    //----------------------------------------------------------------------
    
    /**
     * @see org.obberen.comp.arch.zip.ZipInputStream#getImplementation()
     */
    @Override
    public ZipImplementation getImplementation() {
        return impl;
    }
    
    /**
     * @see org.obberen.comp.arch.zip.ZipInputStream#build(java.lang.String)
     */
    @Override
    public ZipEntry build(String name) throws ZipException {
        throw new ZipException(
            "Cannot create new entries: read-only container");
    }
    
    /**
     * @see org.obberen.comp.arch.zip.ZipInputStream#clone(org.obberen.comp.arch.zip.ZipEntry)
     */
    @Override
    public ZipEntry clone(ZipEntry other) throws ZipException {
        throw new ZipException(
            "Cannot create new entries: read-only container");
    }

    
    //----------------------------------------------------------------------
    // Interface with ZipInputStream
    //----------------------------------------------------------------------
    
    /**
     * @see org.obberen.comp.arch.zip.ZipInputStream#getNextEntry()
     */
    @Override
    public ZipEntry getNextEntry() throws IOException {
        if (noMoreEntries)
            return null;
        // Draining the rest of the data puts the scanner at the next header and runs the CRC check
        // on the current entry.
        if (!noMoreData)
            closeEntry();
        // The signature word is consumed even when no entry is found.
        entry = LoadedZipEntry.tryLocalFileHeader(this, scn);
        if (entry == null)
            noMoreEntries = true;
        else {
            noMoreData = false;
            // A stored entry with compressed size 120 gives stored = 120; any other method gives
            // -1 and goes through the inflater.
            stored = (entry.getMethod() == ZipMethod.STORED) ? entry.getCompressedSize() : -1;
            if (uncomp == null) {
                // The true argument selects raw deflate data with no zlib wrapper.
                uncomp = new Inflater(true);
                crc = new FastCRC32b();
            }
        }
        return entry;
    }
    
    /**
     * @see org.obberen.comp.arch.zip.ZipInputStream#closeEntry()
     */
    @Override
    public void closeEntry() throws IOException {
        Streams.skipAll(this);
    }
    
    //----------------------------------------------------------------------
    // Interface with InputStream
    //----------------------------------------------------------------------
    
    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        return Streams.read1(this);
    }
    
    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte bs[], int ofs, int len) throws IOException {
        if (noMoreData)
            return -1;
        // A zero-length request returns 0 without touching any state.
        if (len == 0)
            return 0;
        // Stored data is copied as it is, as far as the scanner holds it.
        if (stored > 0) {
            // Bounded by the request, the bytes left and what scn.needed(1) reports: len 4096,
            // stored 120 and 50 reported give n = 50.
            int n = (int)Math.min(Math.min(len, stored), scn.needed(1));
            if (n <= 0)
                throw new ZipException("Zip file ended prematurely");
            scn.fully(bs, ofs, n);
            crc.update(bs, ofs, n);
            stored -= n;
            return n;
        }
        // Only inflated entries enter the loop; a stored entry whose count reached 0 goes straight
        // to the end-of-data branch.
        while (stored < 0) {
            int u;
            try {
                u = uncomp.inflate(bs, ofs, len);
            } catch (DataFormatException e) {
                throw Exceptions.initCause(
                        new ZipException(
                            "Illegal Zip data format: " + e.getMessage()),
                        e);
            }
            if (u > 0) {
                crc.update(bs, ofs, u);
                return u;
            }
            // A zero result that does not call for more input means the stream finished or
            // stopped; the check below tells which.
            if (!uncomp.needsInput())
                break;
            int c = scn.load(uncomp);
            if (c <= 0)
                throw new ZipException("Zip file ended prematurely");
        }
        if (stored == 0 || uncomp.finished()) {
            noMoreData = true;
            // Hands back bytes the inflater was fed but did not use, so the data descriptor and
            // next header are read from the right place.
            scn.unload(uncomp);
            uncomp.reset();
            // Must come before the CRC check, because the CRC may only be known from the data
            // descriptor.
            entry.loadDataDescriptor(scn);
            long crcval = crc.getValue();
            // Reset before the comparison so the next entry starts from a clean CRC even if this
            // check throws.
            crc.reset();
            if (entry.getCrc() != crcval)
                throw new ZipException(
                    "Stored checksum (" +
                    Long.toString(entry.getCrc(), 16) +
                    ") and computed checksum (" +
                    Long.toString(crcval, 16) + ") differ");
            return -1;
        }
        // Reached when the inflater produced nothing, wants no input and has not finished.
        throw new ZipException(
            "Illegal state: no data but not finished and no input required");
    }
    
    /**
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        // Skipping through read keeps the CRC updated and still runs the end-of-entry checks.
        return Streams.skipWithReads(this, n);
    }
    
}
