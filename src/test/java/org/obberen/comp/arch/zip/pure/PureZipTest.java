/*
 * Exercises the pure-Java zip reader against archives made by java.util.zip, built in memory or in
 * the temporary directory and read back through PureZipImplementation's stream and file views. The
 * stream tests cover entries whose checksum and sizes follow the data, damaged or signature-less
 * descriptors, stored entries, names longer than a buffer, and entry clones. The file tests
 * compare attributes the writer set, such as method, sizes, CRC, time and comment, against what
 * both openFile and a directly built PureZipFile list.
 */
package org.obberen.comp.arch.zip.pure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipInputStream;
import org.obberen.comp.arch.zip.ZipMethod;

class PureZipTest {
    static final PureZipImplementation IMPL = PureZipImplementation.getInstance();
    /**
     * An even second, since zip's DOS time keeps seconds in 2-second steps, so the stored time can
     * come back exactly.
     */
    static final long TIME = LocalDateTime.of(2021, 3, 4, 5, 6, 8)
	.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @TempDir
    Path dir;

    /** Large enough, and varied enough, to span several scanner buffers once deflated. */
    static byte[] data(int seed) {
	// A fixed seed gives the same bytes on every run; pieces such as word123 and a space are added
	// until at least 100000 characters.
	Random r = new Random(seed);
	StringBuilder sb = new StringBuilder();
	while (sb.length() < 100_000)
	    sb.append("word").append(r.nextInt(5000)).append(' ');
	return sb.toString().getBytes();
    }

    /**
     * The CRC-32 as an unsigned value, 0 to 0xFFFFFFFF.
     */
    static long crc(byte[] bs) {
	CRC32 c = new CRC32();
	c.update(bs);
	return c.getValue();
    }

    /** A zip of deflated entries "e0", "e1"...; the JDK gives each a signed data descriptor. */
    static byte[] zip(byte[]... datas) throws Exception {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	try (java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(bos)) {
	    for (int i = 0; i < datas.length; i++) {
		zo.putNextEntry(new java.util.zip.ZipEntry("e" + i));
		zo.write(datas[i]);
	    }
	}
	return bos.toByteArray();
    }

    /**
     * Expects the first entry to be e0 and returns its data; checksum trouble surfaces here as the
     * read reaches the descriptor.
     */
    static byte[] readEntry(byte[] zip) throws Exception {
	try (ZipInputStream zi = IMPL.openInputStream(new ByteArrayInputStream(zip))) {
	    assertEquals("e0", zi.getNextEntry().getName());
	    return zi.readAllBytes();
	}
    }

    /**
     * Scans backwards for the descriptor signature P, K, 7, 8, starting at length - 4 so all four
     * bytes are in range; the first hit is the last entry's descriptor.
     */
    static int lastDescriptor(byte[] zip) {
	for (int i = zip.length - 4; i >= 0; i--)
	    if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 7 && zip[i + 3] == 8)
		return i;
	throw new AssertionError("no data descriptor");
    }

    @Test
    void streamWalksEntriesWithDescriptors() throws Exception {
	byte[] d0 = data(0), d1 = data(1), d2 = "tiny".getBytes();
	try (ZipInputStream zi = IMPL.openInputStream(new ByteArrayInputStream(zip(d0, d1, d2)))) {
	    ZipEntry e0 = zi.getNextEntry();
	    assertEquals("e0", e0.getName());
	    assertArrayEquals(d0, zi.readAllBytes());
	    assertEquals(crc(d0), e0.getCrc());
	    assertEquals(d0.length, e0.getSize());
	    assertEquals("e1", zi.getNextEntry().getName());
	    // Reads only 10 bytes of e1 before moving on.
	    zi.read(new byte[10]);
	    // e1 is left half read: getNextEntry skips its rest
	    assertEquals("e2", zi.getNextEntry().getName());
	    assertArrayEquals(d2, zi.readAllBytes());
	    assertNull(zi.getNextEntry());
	}
    }

    @Test
    void damagedChecksumIsReported() throws Exception {
	byte[] zip = zip(data(2));
	// A descriptor holds its signature, then the CRC-32 low byte first, so this flips the lowest
	// bit of the stored checksum.
	zip[lastDescriptor(zip) + 4] ^= 1;
	ZipException e = assertThrows(ZipException.class, () -> readEntry(zip));
	assertTrue(e.getMessage().matches(
	    "Stored checksum \\([0-9a-f]+\\) and computed checksum \\([0-9a-f]+\\) differ"),
	    e.getMessage());
    }

    @Test
    void descriptorWithoutSignatureAndHighCrc() throws Exception {
	byte[] d;
	int seed = 3;
	// Tries seeds until the CRC has its top bit set, a value that reads as negative in a signed
	// 32-bit int.
	do d = data(seed++); while (crc(d) < 0x80000000L);
	byte[] zip = zip(d);
	int at = lastDescriptor(zip);
	byte[] unsigned = new byte[zip.length - 4];
	// Copies everything except the four signature bytes: the part before the descriptor, then the
	// rest from just after the signature.
	System.arraycopy(zip, 0, unsigned, 0, at);
	System.arraycopy(zip, at + 4, unsigned, at, zip.length - at - 4);
	assertArrayEquals(d, readEntry(unsigned));
    }

    @Test
    void streamGivesStoredDataLongNamesAndFullClones() throws Exception {
	byte[] stored = "stored data".getBytes(), d = data(5);
	String longName = "n".repeat(20_000); // more than the scanner's first buffer holds
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	try (java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(bos)) {
	    java.util.zip.ZipEntry s = new java.util.zip.ZipEntry("s.txt");
	    // A stored entry needs its size and CRC before putNextEntry, because java.util.zip writes
	    // them in the local header.
	    s.setMethod(java.util.zip.ZipEntry.STORED);
	    s.setSize(stored.length);
	    s.setCrc(crc(stored));
	    zo.putNextEntry(s);
	    zo.write(stored);
	    zo.putNextEntry(new java.util.zip.ZipEntry(longName));
	    zo.write(d);
	}
	try (ZipInputStream zi = IMPL.openInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
	    ZipEntry s = zi.getNextEntry();
	    // A clone must equal the entry it came from; its text is the message if not.
	    assertTrue(s.equals(s.cloned()), s.cloned().toString());
	    assertArrayEquals(stored, zi.readAllBytes());
	    assertEquals(longName, zi.getNextEntry().getName());
	    assertArrayEquals(d, zi.readAllBytes());
	}
    }

    @Test
    void namesWithoutUtf8FlagReadAsCodePage437() throws Exception {
	// Both é and ü are in code page 437, so the name can be written without the UTF-8 flag.
	String name = "caf\u00e9/\u00fcber.txt";
	File f = dir.resolve("u.zip").toFile();
	// A charset other than UTF-8 sets no UTF-8 flag.
	try (java.util.zip.ZipOutputStream zo = new java.util.zip.ZipOutputStream(
		 new java.io.FileOutputStream(f), Charset.forName("IBM437"))) {
	    zo.putNextEntry(new java.util.zip.ZipEntry(name));
	    zo.write(1);
	}
	// Both ways of opening are checked; try (zf) closes each file when its pass ends.
	for (ZipFile zf : new ZipFile[] { IMPL.openFile(f, "r"), new PureZipFile(IMPL, f) })
	    try (zf) {
		assertNotNull(zf.getEntry(name));
	    }
	try (ZipInputStream zi = IMPL.openInputStream(new java.io.FileInputStream(f))) {
	    assertEquals(name, zi.getNextEntry().getName());
	}
    }

    @Test
    void filesListAttributesAndGiveData() throws Exception {
	byte[] stored = "stored data".getBytes(), deflated = data(4);
	File f = dir.resolve("f.zip").toFile();
	try (java.util.zip.ZipOutputStream zo =
	     new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f))) {
	    java.util.zip.ZipEntry s = new java.util.zip.ZipEntry("s.txt");
	    s.setMethod(java.util.zip.ZipEntry.STORED);
	    s.setSize(stored.length);
	    s.setCrc(crc(stored));
	    s.setTime(TIME);
	    s.setComment("first");
	    zo.putNextEntry(s);
	    zo.write(stored);
	    java.util.zip.ZipEntry d = new java.util.zip.ZipEntry("dir/d.txt");
	    d.setTime(TIME);
	    d.setComment("second");
	    zo.putNextEntry(d);
	    zo.write(deflated);
	}
	long dsize;
	try (java.util.zip.ZipFile jf = new java.util.zip.ZipFile(f)) {
	    // The JDK's own reading of the compressed size is the expected value below.
	    dsize = jf.getEntry("dir/d.txt").getCompressedSize();
	}
	for (ZipFile zf : new ZipFile[] { IMPL.openFile(f, "r"), new PureZipFile(IMPL, f) }) {
	    try (zf) {
		assertEquals(2, zf.size());
		Iterator<ZipEntry> it = zf.entries();
		ZipEntry s = it.next(), d = it.next();
		assertFalse(it.hasNext());
		assertEquals("s.txt", s.getName());
		assertEquals(ZipMethod.STORED, s.getMethod());
		assertEquals(stored.length, s.getSize());
		assertEquals(stored.length, s.getCompressedSize());
		assertEquals(crc(stored), s.getCrc());
		// Only the stored entry's time is checked, against TIME.
		assertEquals(TIME, s.getTime());
		assertEquals("first", s.getComment());
		assertEquals("dir/d.txt", d.getName());
		assertEquals(ZipMethod.DEFLATED, d.getMethod());
		assertEquals(deflated.length, d.getSize());
		assertEquals(dsize, d.getCompressedSize());
		assertEquals(crc(deflated), d.getCrc());
		assertEquals("second", d.getComment());
		try (InputStream in = zf.getInputStream(zf.getEntry("s.txt"))) {
		    assertArrayEquals(stored, in.readAllBytes());
		}
		try (InputStream in = zf.getInputStream(d)) {
		    assertArrayEquals(deflated, in.readAllBytes());
		}
		assertNull(zf.getEntry("missing"));
	    }
	}
    }
}
