/*
 * Checks the JDK-backed zip implementation through the library's own ZipFile, ZipInputStream and
 * ZipOutputStream types. write builds a two-entry archive with the implementation's output stream.
 * Each test reads that archive back a different way: by random access, as a stream, or with
 * java.util.zip to show the output is a standard zip.
 */
package org.obberen.comp.arch.zip.jdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obberen.comp.arch.zip.IllegalEntryException;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipInputStream;
import org.obberen.comp.arch.zip.ZipOutputStream;

class JDKZipTest {
    /**
     * One shared instance serves every test.
     */
    static final JDKZipImplementation IMPL = JDKZipImplementation.getInstance();
    /**
     * A is 3000 bytes, so it spans more than a trivial entry; B is 4 bytes.
     */
    static final byte[] A = "alpha ".repeat(500).getBytes(), B = "beta".getBytes();

    @TempDir
    Path dir;

    /** Writes entries a.txt and d/b.txt through the implementation's own output stream. */
    File write(String name) throws Exception {
	File f = dir.resolve(name).toFile();
	try (FileOutputStream fos = new FileOutputStream(f);
	     ZipOutputStream zo = IMPL.openOutputStream(fos)) {
	    // build makes the entry object from the name; each entry is opened, written and closed
	    // before the next one starts.
	    zo.putNextEntry(zo.build("a.txt"));
	    zo.write(A);
	    zo.closeEntry();
	    zo.putNextEntry(zo.build("d/b.txt"));
	    zo.write(B);
	    zo.closeEntry();
	    zo.finish();
	}
	return f;
    }

    @Test
    void fileGivesEntriesAndTheirData() throws Exception {
	File f = write("one.zip");
	try (ZipFile zf = IMPL.openFile(f, "r"); ZipFile other = IMPL.openFile(write("two.zip"), "r")) {
	    assertEquals(f.getPath(), zf.getName());
	    assertEquals(2, zf.size());
	    List<String> names = new ArrayList<>();
	    // Entries come back in the order write added them.
	    for (Iterator<ZipEntry> it = zf.entries(); it.hasNext();)
		names.add(it.next().getName());
	    assertEquals(List.of("a.txt", "d/b.txt"), names);
	    ZipEntry a = zf.getEntry("a.txt");
	    assertEquals(A.length, a.getSize());
	    try (InputStream in = zf.getInputStream(a)) {
		assertArrayEquals(A, in.readAllBytes());
	    }
	    try (InputStream in = zf.getInputStream(zf.getEntry("d/b.txt"))) {
		assertArrayEquals(B, in.readAllBytes());
	    }
	    assertNull(zf.getEntry("missing"));
	    // An entry from another open ZipFile is rejected with IllegalEntryException, even though
	    // a.txt exists in both.
	    assertThrows(IllegalEntryException.class, () -> zf.getInputStream(other.getEntry("a.txt")));
	}
    }

    @Test
    void streamWalksEntriesInOrder() throws Exception {
	byte[] bytes = java.nio.file.Files.readAllBytes(write("s.zip").toPath());
	try (ZipInputStream zi = IMPL.openInputStream(new ByteArrayInputStream(bytes))) {
	    assertEquals("a.txt", zi.getNextEntry().getName());
	    // readAllBytes stops at the end of the current entry, not of the archive.
	    assertArrayEquals(A, zi.readAllBytes());
	    assertEquals("d/b.txt", zi.getNextEntry().getName());
	    assertArrayEquals(B, zi.readAllBytes());
	    // After the last entry getNextEntry gives null.
	    assertNull(zi.getNextEntry());
	}
    }

    @Test
    void outputStreamMakesZipThatReadsBack() throws Exception {
	try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(write("o.zip"))) {
	    assertEquals(2, zf.size());
	    assertArrayEquals(A, zf.getInputStream(zf.getEntry("a.txt")).readAllBytes());
	    assertArrayEquals(B, zf.getInputStream(zf.getEntry("d/b.txt")).readAllBytes());
	}
    }
}
