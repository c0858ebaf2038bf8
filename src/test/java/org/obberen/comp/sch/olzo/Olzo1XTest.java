/*
 * Drives the Olzo1X compressor and its two decompressors directly through the insert/extract
 * Filter interface. samples returns text, a repeating pattern and random data. compress inserts at
 * most 7 bytes per step, extracts after each insert, then ends and drains until ended. decompress
 * feeds at most 5 coded bytes per step and drains the output each time. Both decompressors must
 * restore every sample and see the end mark, including when all coded bytes go in at once and end
 * is called before extracting.
 */
package org.obberen.comp.sch.olzo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.obberen.comp.sch.Filter;

class Olzo1XTest {

	static byte[][] samples() {
		// Over 128 KiB; seed 80 has a stretch of some 56 KB where the compressor finds no match.
		byte[] random = new byte[140000];
		new Random(80).nextBytes(random);
		byte[] rep = new byte[70000];
		for (int i = 0; i < rep.length; i++)
			rep[i] = (byte) ("abcabd".charAt(i % 6) + i / 5000);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 300; i++)
			text.append("Line ").append(i).append(": the quick brown fox, ").append(i * 7 % 13).append('\n');
		return new byte[][] { text.toString().getBytes(StandardCharsets.UTF_8), rep, random };
	}

	/** Inserts a few bytes at a time; extract(OutputStream) has a 16 KB buffer. */
	static byte[] compress(byte[] data) throws IOException {
		Olzo1XCompressor c = new Olzo1XCompressor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0, n; off < data.length; off += n)
			assertTrue((n = c.insert(data, off, Math.min(7, data.length - off))) + c.extract(out) > 0);
		c.end();
		// After end, every extract must give bytes until the compressor reports ended.
		while (!c.ended())
			assertTrue(c.extract(out) > 0);
		return out.toByteArray();
	}

	/** Feeds the coded bytes a few at a time and takes the output in small pieces. */
	static byte[] decompress(Filter d, byte[] coded) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int off = 0;
		while (off < coded.length) {
			// insert may accept fewer bytes than offered, so off advances by the count returned,
			// and output is drained before more input goes in.
			off += d.insert(coded, off, Math.min(5, coded.length - off));
			int n;
			while ((n = d.extract(buf)) > 0)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void roundTripThroughBothDecompressors() throws IOException {
		for (byte[] data : samples()) {
			byte[] coded = compress(data);
			for (Filter d : new Filter[] { new Olzo1XDecompressor(), new Olzo1XDecompressor2() }) {
				assertArrayEquals(data, decompress(d, coded));
				// end() is never called on the decompressor here, so ended can only come from the
				// end mark in the coded data.
				assertTrue(d.ended(), "end mark");
			}
		}
	}

	@Test
	void endWithAFullRingStillDecodesTheRest() throws IOException {
		byte[] data = samples()[1], coded = compress(data);
		for (Filter d : new Filter[] { new Olzo1XDecompressor(), new Olzo1XDecompressor2() }) {
			// The whole coded input must be accepted in one insert before end is called.
			assertEquals(coded.length, d.insert(coded));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (!d.ended())
				d.extract(out);
			assertArrayEquals(data, out.toByteArray());
		}
	}
}
