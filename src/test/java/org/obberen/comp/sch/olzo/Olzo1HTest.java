/*
 * Tests the Olzo1H compression through its streams. compress writes data in 1000-byte pieces, then
 * either closes the stream, which writes the end, or only flushes a prefix. readAll drains a
 * stream while tolerating reads of 0. online wraps a base that returns 0 on every other call and
 * at its end, as a source still being written would. The tests round-trip the three samples from
 * Olzo1XTest with extra bytes after the end, and read flushed but unended data in online mode.
 */
package org.obberen.comp.sch.olzo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.obberen.cc.io.Ahead;

class Olzo1HTest {

	static byte[] compress(byte[] data, int upto, ByteArrayOutputStream bout) throws IOException {
		OutputStream out = new Olzo1HCompression().compression().output(bout);
		for (int off = 0; off < upto; off += 1000)
			out.write(data, off, Math.min(1000, upto - off));
		// Only flushing leaves the stream without an end, so the reader must deliver what is there
		// and then report 0.
		if (upto < data.length) {
			out.flush();
			return bout.toByteArray();
		}
		out.close();
		return bout.toByteArray();
	}

	/** Reads all, retrying reads of 0; stops at -1 or after many 0s in a row. */
	static byte[] readAll(InputStream in, int piece) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[piece];
		// The zero count resets after any nonzero read; 100 zeros in a row count as the end,
		// because an online stream never returns -1.
		for (int n, zeros = 0; zeros < 100 && (n = in.read(buf)) >= 0; zeros = n == 0 ? zeros + 1 : 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** An online base: returns 0 on every other read, and 0 (not -1) at its end. */
	static InputStream online(byte[] bs) {
		return new ByteArrayInputStream(bs) {
			boolean skip;
			public synchronized int read(byte[] b, int off, int len) {
				// The first call returns 0 and the next one reads; at the end, super.read's -1
				// becomes 0.
				skip = !skip;
				return skip ? 0 : Math.max(0, super.read(b, off, len));
			}
		};
	}

	@Test
	void roundTripEndMarkAndAheadBytes() throws IOException {
		for (byte[] data : Olzo1XTest.samples()) {
			byte[] coded = compress(data, data.length, new ByteArrayOutputStream());
			// Five extra bytes follow the coded data and must not be decoded as data.
			byte[] tail = {1, 2, 3, 4, 5};
			byte[] all = Arrays.copyOf(coded, coded.length + tail.length);
			System.arraycopy(tail, 0, all, coded.length, tail.length);
			ByteArrayInputStream base = new ByteArrayInputStream(all);
			// Small input pieces cut codes, which the decompressor's tail buffer joins.
			Ahead.FilterInputStream in = new Olzo1HCompression().decompression()
				.filter().inputStream(base, false, 3);
			assertArrayEquals(data, readAll(in, 777));
			// Bytes taken from base, less those the decompressor buffered but did not use, must
			// equal the coded length. For example, with 2 left in base and 3 ahead, that is
			// all.length - 5.
			assertEquals(coded.length, all.length - base.available() - in.aheadBytes());
		}
		byte[] rep = Olzo1XTest.samples()[1];
		assertTrue(compress(rep, rep.length, new ByteArrayOutputStream()).length < rep.length / 10);
	}

	@Test
	void flushedDataReadsOnline() throws IOException {
		byte[] data = Olzo1XTest.samples()[0];
		byte[] coded = compress(data, 5000, new ByteArrayOutputStream());
		// Passing true selects online mode, in which the 0 at the base's end means no more for
		// now.
		InputStream in = new Olzo1HCompression().decompression().input(true, online(coded));
		assertArrayEquals(Arrays.copyOf(data, 5000), readAll(in, 100));
		// No end was ever written, so after the 5000 bytes a read still gives 0.
		assertEquals(0, in.read(new byte[10]));
	}
}
