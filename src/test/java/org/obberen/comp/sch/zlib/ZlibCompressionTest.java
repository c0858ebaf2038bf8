/*
 * Tests ZlibCompression with both Configuration settings and reading through filter streams. The
 * first test compresses 100000 bytes, appends four extra bytes, decompresses, and checks that
 * exactly the coded bytes were consumed. The second flushes 5000 bytes without closing and reads
 * them in online mode, where 0 means nothing more yet. It then expects FilterStateException on bad
 * data.
 */
package org.obberen.comp.sch.zlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.obberen.cc.io.Ahead;
import org.obberen.cc.io.Streams;
import org.obberen.comp.trans.FilterStateException;

class ZlibCompressionTest {

	static byte[] data() {
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * i >> 9);
		return data;
	}

	@Test
	void endFoundAndBytesPastItCounted() throws IOException {
		byte[] data = data();
		for (boolean wrapped : new boolean[] {false, true}) {
			ZlibCompression comp = new ZlibCompression.Configuration(wrapped).newInstance();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			OutputStream out = comp.compression().output(bout);
			out.write(data);
			out.close();
			int coded = bout.size();
			bout.write(new byte[] {9, 8, 7, 6});
			ByteArrayInputStream base = new ByteArrayInputStream(bout.toByteArray());
			Ahead.FilterInputStream in = comp.decompression().filter().inputStream(base, false, 1000);
			byte[] back = new byte[data.length + 1];
			assertEquals(data.length, Streams.readFully(in, back));
			assertArrayEquals(data, Arrays.copyOf(back, data.length));
			// Bytes taken from base, less the decompressor's read-ahead, must equal the coded
			// size, so the four extra bytes are left unconsumed.
			assertEquals(coded, bout.size() - base.available() - in.aheadBytes());
		}
	}

	@Test
	void flushedDataReadsOnlineAndBadDataFails() throws IOException {
		ZlibCompression comp = new ZlibCompression.Configuration(true).newInstance();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = comp.compression().output(bout);
		out.write(data(), 0, 5000);
		out.flush();
		// Online, the end of what is there so far reads as 0, not -1.
		InputStream base = new ByteArrayInputStream(bout.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				// Turning -1 into 0 makes the end of the flushed bytes look like a source still
				// being written.
				return Math.max(0, super.read(b, off, len));
			}
		};
		InputStream in = comp.decompression().input(true, base);
		byte[] back = new byte[6000];
		int n = 0;
		// The loop stops at the first 0, when the flushed data is used up.
		for (int r; (r = in.read(back, n, back.length - n)) > 0; )
			n += r;
		assertEquals(5000, n);
		assertArrayEquals(Arrays.copyOf(data(), 5000), Arrays.copyOf(back, n));
		// No end was written, so later reads still return 0.
		assertEquals(0, in.read(back));

		// A zlib header followed by bytes that are not valid compressed data.
		byte[] bad = {0x78, (byte) 0x9c, (byte) 0xff, (byte) 0xff, 0, 0};
		assertThrows(FilterStateException.class, () -> Streams.consumeAll(
			comp.decompression().input(false, new ByteArrayInputStream(bad))));
	}
}
