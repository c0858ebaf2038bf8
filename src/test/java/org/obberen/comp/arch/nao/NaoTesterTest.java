/*
 * Runs NaoTester over a small Nao file written fresh before each test and checks the text report
 * after bytes of the file are changed or cut. check() turns on the header, index and algorithm
 * checks, adds the data check when asked, and leaves the printed report in out.
 */
package org.obberen.comp.arch.nao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.obberen.cc.text.PrettyPrinter;

class NaoTesterTest {
	static final ModelBoard BOARD = new ModelBoard.OnMap().forNao();

	@TempDir
	File dir;
	File f;
	StringBuilder out;

	/** Ten data nodes of 1000 bytes; the second node is an index node, narrow. */
	@BeforeEach
	void write() throws IOException {
		f = new File(dir, "t.nao");
		NaoOutputStream o = new NaoOutputStream(f, false, BOARD);
		o.setChunkSize(1000);
		o.setIndexSizes(new int[] { 4 });
		byte[] bs = new byte[10000];
		// i * i / 7 in int arithmetic, cast to a byte, gives the same 10000 bytes every run.
		for (int i = 0; i < bs.length; i++) bs[i] = (byte) (i * i / 7);
		o.write(bs);
		o.close();
	}

	/** The -T test, or the -I test with data, as Tool2 builds them. */
	boolean check(boolean data) {
		out = new StringBuilder();
		return new NaoTester(BOARD, new NaoTestReport.PrettyPrinted(new PrettyPrinter(out)))
			.withHeaderChecking(true).withIndicesChecking(true)
			.withAlgorithmsUsage(true).withDataChecking(data).check(f);
	}

	void xor(long pos) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(pos);
			int b = raf.read();
			raf.seek(pos);
			raf.write(b ^ 0x40);
		}
	}

	long secondNode() throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(NaoHeader.SIZE);
			// The int at the first node's start is taken as that node's size, so adding it gives
			// where the second node starts.
			return NaoHeader.SIZE + raf.readInt();
		}
	}

	@Test
	void soundFilePasses() {
		assertTrue(check(true), out.toString());
		String s = out.toString();
		assertTrue(s.startsWith(f + ":"), s);
		assertTrue(s.contains("10 data (10000 bytes), 3 index"), s);
		assertTrue(s.contains("CRC32#2 (10 nodes)"), s);
		assertFalse(s.contains("FAULT"), s);
	}

	@Test
	void changedHeaderByte() throws IOException {
		// Flips one bit in byte 9 of the second node's header, found without the data check.
		xor(secondNode() + 9);
		assertFalse(check(false));
		assertTrue(out.toString().contains("FAULT: Stored CRC"), out.toString());
	}

	@Test
	void changedDataByteFoundByIntegrityOnly() throws IOException {
		// Byte 5 past the first node's 20-byte header lies in its data, so only the check with
		// data reports it.
		xor(NaoHeader.SIZE + 20 + 5);
		assertTrue(check(false), out.toString());
		assertFalse(check(true));
		assertTrue(out.toString().contains("FAULT: Data node at 28"), out.toString());
	}

	@Test
	void wrongIndexEntry() throws IOException {
		// Entry 0 of the first index node: domain delta, image delta (one more) and their CRC.
		long at = secondNode() + 20;
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(at);
			byte[] e = new byte[8];
			raf.readFully(e);
			// Raising the entry's last byte and writing a fresh CRC32 after it keeps the entry
			// sound by its checksum but wrong in value.
			e[7]++;
			CRC32 crc = new CRC32();
			crc.update(e);
			raf.seek(at);
			raf.write(e);
			raf.writeInt((int) crc.getValue());
		}
		assertFalse(check(false));
		assertTrue(out.toString().contains("entry 0 (1000 at"), out.toString());
		// On a fresh file, a changed byte with no new CRC is reported as damaged instead.
		write();
		xor(at + 5);
		assertFalse(check(false));
		assertTrue(out.toString().contains("entry 0 is damaged"), out.toString());
	}

	@Test
	void cutFile() throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(raf.length() - 30);
		}
		assertFalse(check(false));
		assertTrue(out.toString().contains("the file is cut"), out.toString());
	}

	@Test
	void batchedHandsOnWholeReport() {
		StringBuilder base = new StringBuilder(), own = new StringBuilder();
		NaoTestReport direct = new NaoTestReport.PrettyPrinted(new PrettyPrinter(own));
		NaoTestReport batched = new NaoTestReport.Batched(
			new NaoTestReport.PrettyPrinted(new PrettyPrinter(base)));
		for (NaoTestReport r : new NaoTestReport[] { direct, batched }) {
			r.start(f);
			r.fact("nodes", 1);
			r.fault("bad");
		}
		// The batched report prints nothing before end; after end both texts must match.
		assertEquals("", base.toString());
		direct.end(false);
		batched.end(false);
		assertEquals(own.toString(), base.toString());
	}
}
