/*
 * Builds a zip entry by reading header fields through a ZipScanner and keeps them in mutable
 * fields that the ZipEntry getters return and the setters overwrite. Entries come either from a
 * local file header, read in stream order, or from a central directory file header, which also
 * carries the comment, creator, attributes and local header offset. The static factories read or
 * check the 4-byte signature first and then hand off to the load methods. When a local header
 * leaves the CRC and sizes out, they stay -1 until loadDataDescriptor reads them from the bytes
 * that follow the entry data.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipException;

import org.obberen.cc.io.Charsets;
import org.obberen.cc.lang.XString;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipMethod;

public class LoadedZipEntry extends ZipEntry.Skeleton {
    
    //----------------------------------------------------------------------
    // Components
    //----------------------------------------------------------------------
    
    protected final Container container;
    
    /**
     * Set only by loadFromFileHeader, as an unsigned 32-bit value; the other constructors leave it
     * 0.
     */
    protected long localHeaderOffset;
    
    /**
     * High byte of the central header's creator field; the low byte goes to creatorVersion.
     */
    protected short creator;
    protected short creatorVersion;
    
    protected int extractionVersion;
    protected int flags;
    
    protected ZipMethod method;
    /**
     * Value of Zip.fromMSDOSDateTime applied to the header's DOS date and time words.
     */
    protected long time;
    /**
     * -1 after a local header whose flags fail Zip.withSizes, until loadDataDescriptor fills it
     * in; csize and size follow the same rule.
     */
    protected long crc;
    protected long csize;
    protected long size;
    protected String name;
    protected byte[] extra;
    protected String comment;
    
    protected int startDiskNumber;
    protected int internalFileAttributes;
    protected int externalFileAttributes;
    
    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    
    public LoadedZipEntry(Container container) {
        this.container = container;
    }
    
    /**
     * Takes the container, the name and every attribute that ZipEntry gives from other; the header
     * fields it lacks keep their default (0).
     */
    public LoadedZipEntry(ZipEntry other) throws IOException {
        this.container = other.getContainer();
        this.name = other.getName();
        this.method = other.getMethod();
        this.time = other.getTime();
        this.crc = other.getCrc();
        this.csize = other.getCompressedSize();
        this.size = other.getSize();
        this.extra = other.getExtra();
        this.comment = other.getComment();
    }
    
    /**
     * Consumes the next 4 bytes as the signature, so on a null result the scanner has already
     * moved past them.
     */
    public static LoadedZipEntry tryLocalFileHeader(
            Container container, ZipScanner scn) throws IOException {
        int sig = scn.sint();
        return tryLocalFileHeader(container, scn, sig);
    }
    
    public static LoadedZipEntry tryLocalFileHeader(
            Container container, ZipScanner scn, int sig)
            throws IOException {
        // A mismatched signature yields null rather than an exception; PureZipInputStream takes
        // that null as the end of the entries.
        return (sig != Zip.LOCAL_FILE_HEADER_SIGNATURE) ? null
             : fromLocalFileHeader(container, scn, sig);
    }
    
    /**
     * Unlike tryLocalFileHeader, a wrong signature surfaces as a ZipException thrown by
     * loadFromLocalFileHeader.
     */
    public static LoadedZipEntry fromLocalFileHeader(
            Container container, ZipScanner scn) throws IOException {
        int sig = scn.sint();
        return fromLocalFileHeader(container, scn, sig);
    }
    
    public static LoadedZipEntry fromLocalFileHeader(
            Container container, ZipScanner scn, int sig)
            throws IOException {
        LoadedZipEntry entry = new LoadedZipEntry(container);
        entry.loadFromLocalFileHeader(scn, sig);
        return entry;
    }
    
    /**
     * Expects the signature to be already read by the caller, so the scanner must sit right after
     * it; the fields are then read in header order.
     */
    public void loadFromLocalFileHeader(ZipScanner scn, int sig)
            throws IOException {
        if (sig != Zip.LOCAL_FILE_HEADER_SIGNATURE)
            throw new ZipException("Not a local file header");
        int extractionVersion = scn.ushort();
        int flags = scn.ushort();
        int methodCode = scn.ushort();
        int modTime = scn.ushort();
        int modDate = scn.ushort();
        // CRC and sizes are read as raw signed ints here and widened to unsigned longs below.
        int crc = scn.sint();
        int csize = scn.sint();
        int size = scn.sint();
        int namelen = scn.ushort();
        int extralen = scn.ushort();
        // Name bytes must be read before the extra bytes, since the scanner only moves forward.
        byte[] name = scn.fullyRaw(namelen);
        byte[] extra = scn.fullyRawNull(extralen);
        // When this is false, the header's CRC and size words are ignored and the fields are set
        // to -1 instead.
        boolean hasSizes = Zip.withSizes(flags);
        this.extractionVersion = extractionVersion;
        this.flags = flags;
        this.method = Zip.method(methodCode);
        this.time   = Zip.fromMSDOSDateTime(modDate, modTime);
        // Widening keeps the bit pattern unsigned: a CRC word of 0xFFFFFFFF gives 4294967295, not
        // -1, so -1 can only mean "not known yet".
        this.crc = (hasSizes ? ZipScanner.uint(crc) : -1);
        // The mask does the same unsigned widening as ZipScanner.uint.
        this.csize = (hasSizes ? (csize & 0xFFFFFFFFL) : -1);
        this.size  = (hasSizes ? ZipScanner.uint(size) : -1);
        // The name is decoded as UTF-8 only when the flags say so; otherwise it is decoded as
        // code page 437.
        this.name = XString.newInstance(
            name, (Zip.withUTF8(flags)
                   ? Charsets.Required.UTF8
                   : Charsets.CP437));
        this.extra = extra;
    }
    
    /**
     * Must be called with the scanner right after the entry data; it does nothing when the local
     * header already held the sizes.
     */
    public void loadDataDescriptor(ZipScanner scn) throws IOException {
        if (!Zip.withSizes(flags)) {
            // This first word is either the optional descriptor signature or, when that is absent,
            // the CRC itself.
            int sig = scn.sint();
            // The data descriptor signature is optional
            if (sig != Zip.DATA_DESCRIPTOR_SIGNATURE)
                crc = ZipScanner.uint(sig);
            else
                crc = scn.uint();
            // Both sizes are read as 4-byte unsigned values.
            csize = scn.uint();
            size = scn.uint();
        }
    }
    
    public static LoadedZipEntry fromFileHeader(
            Container container, ZipScanner scn) throws IOException {
        LoadedZipEntry entry = new LoadedZipEntry(container);
        entry.loadFromFileHeader(scn);
        return entry;
    }
    
    /**
     * Unlike loadFromLocalFileHeader, this reads and checks the signature itself.
     */
    public void loadFromFileHeader(ZipScanner scn) throws IOException {
        int sig = scn.sint();
        if (sig != Zip.FILE_HEADER_SIGNATURE)
            throw new ZipException("Not a file header");
        int creator = scn.ushort();
        int extractionVersion = scn.ushort();
        int flags = scn.ushort();
        int methodCode = scn.ushort();
        int modTime = scn.ushort();
        int modDate = scn.ushort();
        int crc = scn.sint();
        int csize = scn.sint();
        int size = scn.sint();
        int namelen = scn.ushort();
        int extralen = scn.ushort();
        int commentlen = scn.ushort();
        int startDiskNumber = scn.ushort();
        int internalFileAttributes = scn.ushort();
        int externalFileAttributes = scn.sint();
        // Stored unsigned so offsets above 2^31 stay positive.
        long localHeaderOffset = scn.uint();
        byte[] name = scn.fullyRaw(namelen);
        byte[] extra = scn.fullyRawNull(extralen);
        byte[] comment = scn.fullyRawNull(commentlen);
        // The same UTF-8 flag picks the charset for both the name and the comment.
        Charset cs = (Zip.withUTF8(flags)
                      ? Charsets.Required.UTF8
                      : Charsets.CP437);
        this.localHeaderOffset = localHeaderOffset;
        // Splits the 16-bit creator word: 0x031E gives creator 3 and creatorVersion 0x1E (30).
        this.creator = (short)(creator >>>  8);
        this.creatorVersion = (short)(creator & 0x00FF);
        this.extractionVersion = extractionVersion;
        this.flags = flags;
        this.method = Zip.method(methodCode);
        this.time   = Zip.fromMSDOSDateTime(modDate, modTime);
        // A central header always carries the CRC and sizes, so unlike the local header they are
        // never set to -1 here.
        this.crc = ZipScanner.uint(crc);
        this.csize = (csize & 0xFFFFFFFFL);
        this.size  = ZipScanner.uint(size);
        this.name = XString.newInstance(name, cs);
        this.extra = extra;
        // A null comment buffer leaves the comment null rather than an empty string.
        this.comment = ((comment == null)
                        ? null
                        : XString.newInstance(comment, cs));
        this.startDiskNumber = startDiskNumber;
        this.internalFileAttributes = internalFileAttributes;
        this.externalFileAttributes = externalFileAttributes;
    }
    
    //----------------------------------------------------------------------
    // Interface with ZipEntry
    //----------------------------------------------------------------------
    
    @Override
    public ZipEntry cloned() throws IOException {
        // The copy carries the container, the name and the attributes (see the copy constructor).
        return new LoadedZipEntry(this);
    }
    
    @Override
    public Container getContainer() {
        return container;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public boolean isDirectory() {
        // Always false, whatever the name holds.
        return false;
    }
    
    @Override
    public String getComment() {
        return comment;
    }
    
    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public long getCompressedSize() {
        return csize;
    }
    
    @Override
    public void setCompressedSize(long size) {
        csize = size;
    }
    
    @Override
    public long getCrc() {
        return crc;
    }
    
    @Override
    public void setCrc(long crc) {
        this.crc = crc;
    }
    
    @Override
    public byte[] getExtra() {
        return extra;
    }
    
    @Override
    public void setExtra(byte[] extra) {
        this.extra = extra;
    }
    
    @Override
    public ZipMethod getMethod() {
        return method;
    }
    
    @Override
    public void setMethod(ZipMethod method) {
        this.method = method;
    }
    
    @Override
    public long getSize() {
        return size;
    }
    
    @Override
    public void setSize(long size) {
        this.size = size;
    }
    
    @Override
    public long getTime() {
        return time;
    }
    
    @Override
    public void setTime(long time) {
        this.time = time;
    }
    
}
