package org.obberen.comp.sch.olzo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.obberen.comp.sch.Filter;

class Olzo1XTest {

	static byte[][] samples() {
		byte[] random = new byte[100000];
		new Random(1).nextBytes(random);
		byte[] rep = new byte[70000];
		for (int i = 0; i < rep.length; i++)
			rep[i] = (byte) ("abcabd".charAt(i % 6) + i / 5000);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 300; i++)
			text.append("Line ").append(i).append(": the quick brown fox, ").append(i * 7 % 13).append('\n');
		return new byte[][] { text.toString().getBytes(StandardCharsets.UTF_8), rep, random };
	}

	static byte[] compress(byte[] data) {
		Olzo1XCompressor c = new Olzo1XCompressor();
		c.insert(data, 0, data.length);
		c.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[data.length + 1024];
		while (!c.ended())
			out.write(buf, 0, c.extract(buf));
		return out.toByteArray();
	}

	/** Feeds the coded bytes a few at a time and takes the output in small pieces. */
	static byte[] decompress(Filter d, byte[] coded) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		int off = 0;
		while (off < coded.length) {
			off += d.insert(coded, off, Math.min(5, coded.length - off));
			int n;
			while ((n = d.extract(buf)) > 0)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void roundTripThroughBothDecompressors() {
		for (byte[] data : samples()) {
			byte[] coded = compress(data);
			assertArrayEquals(data, decompress(new Olzo1XDecompressor(), coded));
			assertArrayEquals(data, decompress(new Olzo1XDecompressor2(), coded));
		}
	}
}
