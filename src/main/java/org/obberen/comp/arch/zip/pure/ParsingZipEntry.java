/*
 * A read-only zip entry backed by a central directory buffer: it keeps the buffer and the offset
 * of its file header, and decodes most attributes from fixed offsets on each call instead of
 * copying them. At construction it only checks the signature and the lengths, decodes the flags
 * and the name, and moves the buffer's position past the whole header, so repeated constructions
 * over one buffer walk the directory entry by entry. Every setter throws IllegalStateException
 * through readOnly, and cloned shares the same object.
 */
package org.obberen.comp.arch.zip.pure;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.zip.ZipException;

import org.obberen.cc.io.Charsets;
import org.obberen.cc.xv.StringXV;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipMethod;

public class ParsingZipEntry extends ZipEntry.Skeleton {
    
    //----------------------------------------------------------------------
    // Components
    //----------------------------------------------------------------------
    
    protected final ZipFile container;
    
    /**
     * Read with absolute gets at offset plus a field position, so later moves of its position do
     * not change this entry; multi-byte reads use the buffer's byte order, which PureZipFile2 sets
     * to little-endian.
     */
    protected final ByteBuffer cd;
    /**
     * Buffer position at which this entry's file header starts; all field positions are relative
     * to it.
     */
    protected final int offset;
    
    protected final int flags;
    protected final String name;
        
    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    
    public ParsingZipEntry(ZipFile container, ByteBuffer cd)
        throws ZipException {
        this.container = container;
        // The fixed part is checked first so the reads at positions 0 to 33 below stay inside the
        // data.
        int remain = cd.remaining();
        if (remain < Zip.FILE_HEADER_MIN_SIZE)
            throw new ZipException("Too few data for a file header");
        this.cd = cd;
        this.offset = cd.position();
        int sig = sint(0);
        if (sig != Zip.FILE_HEADER_SIGNATURE)
            throw new ZipException("Not a file header");
        // Fixed central header positions: flags at 8 and the name, extra and comment lengths at
        // 28, 30 and 32.
        this.flags = ushort(8);
        int namelen    = ushort(28);
        int extralen   = ushort(30);
        int commentlen = ushort(32);
        // The variable parts follow the fixed part in the order name, extra, comment.
        int total =
            (Zip.FILE_HEADER_MIN_SIZE
             + namelen + extralen + commentlen);
        if (remain < total)
            throw new ZipException("Too few data for a file header");
        this.name = string(Zip.FILE_HEADER_MIN_SIZE, namelen);
        // The position moves only once every check has passed, so a thrown exception leaves the
        // buffer at this header.
        cd.position(offset + total);
    }
    
    public static ParsingZipEntry
    fromBuffer(ZipFile container, ByteBuffer cd) throws ZipException {
        return new ParsingZipEntry(container, cd);
    }
    
    //----------------------------------------------------------------------
    // Deserialization
    //----------------------------------------------------------------------
    
    protected int ushort(int pos) {
        return cd.getShort(offset + pos) & 0xFFFF;
    }
    
    protected int sint(int pos) {
        return cd.getInt(offset + pos);
    }
    
    protected long uint(int pos) {
        return cd.getInt(offset + pos) & 0xFFFFFFFFL;
    }
    
    /**
     * Indexes the backing array directly, so the buffer must be array-backed with array index
     * equal to buffer index, as ByteBuffer.allocate gives.
     */
    protected byte[] bulk(int pos, int len) {
        byte[] bs = new byte[len];
        System.arraycopy(cd.array(), offset + pos, bs, 0, len);
        return bs;
    }
    
    /**
     * Charset is chosen from the flags read at construction, the same rule LoadedZipEntry applies.
     */
    protected String string(int pos, int len) {
        return StringXV.newInstance(
            cd.array(), offset + pos, len,
            (Zip.withUTF8(flags)
             ? Charsets.Required.UTF8
             : Charsets.CP437));
    }
    
    //----------------------------------------------------------------------
    // Interface with ZipEntry
    //----------------------------------------------------------------------
    
    @Override
    public ZipEntry cloned() throws IOException {
        // Returns the same object, since none of its attributes can be changed.
        return this;
    }
    
    @Override
    public ZipEntry.Container getContainer() {
        return container;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public boolean isDirectory() {
        return false;
    }
    
    @Override
    public ZipMethod getMethod() {
        return Zip.method(ushort(10));
    }
    
    @Override
    public long getTime() {
        // Reads the 4 bytes at 12 in one go, covering both the DOS time and date words, and passes
        // them to the one-argument fromMSDOSDateTime.
        return Zip.fromMSDOSDateTime(sint(12));
    }
    
    @Override
    public long getCrc() {
        return uint(16);
    }
    
    @Override
    public long getCompressedSize() {
        return uint(20);
    }
    
    @Override
    public long getSize() {
        return uint(24);
    }
    
    @Override
    public byte[] getExtra() {
        // Recomputes where the extra field starts on each call and returns a new array each time.
        int namelen    = ushort(28);
        int extralen   = ushort(30);
        return bulk(Zip.FILE_HEADER_MIN_SIZE + namelen, extralen);
    }
    
    @Override
    public String getComment() {
        int namelen    = ushort(28);
        int extralen   = ushort(30);
        int commentlen = ushort(32);
        return string(Zip.FILE_HEADER_MIN_SIZE + namelen + extralen,
                      commentlen);
    }
    
    @Override
    public void setMethod(ZipMethod method) {
        readOnly("method", method);
    }
    
    @Override
    public void setSize(long size) {
        readOnly("size", size);
    }
    
    @Override
    public void setCompressedSize(long size) {
        readOnly("compressedSize", size);
    }
    
    @Override
    public void setCrc(long crc) {
        readOnly("crc", crc);
    }
    
    @Override
    public void setTime(long time) {
        readOnly("time", new Date(time));
    }
    
    @Override
    public void setComment(String comment) {
        readOnly("comment", comment);
    }
    
    @Override
    public void setExtra(byte[] extra) {
        readOnly("extra", extra);
    }
    
    /**
     * Always throws; for action "crc" and value 5 the message ends "call to setCrc(5)".
     */
    protected void readOnly(String action, Object value) {
        throw new IllegalStateException(
            "Cannot change ZipEntry attribute `" + action +
            "': this is a read-only entry; call to set" +
            Character.toUpperCase(action.charAt(0)) +
            action.substring(1) +
            "(" + value + ")");
    }
    
}
