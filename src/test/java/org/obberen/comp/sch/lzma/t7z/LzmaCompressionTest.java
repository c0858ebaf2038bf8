/*
 * Tests the LZMA compression through its Configuration. One test sets a 64 KiB dictionary, fast
 * bytes and the lc/lp/pb values, compresses 200000 bytes, checks the size and header bytes, and
 * decompresses the result back. The other test checks the IOException messages for fast bytes of
 * 1000, a literal context of 9, and a header shorter than five bytes.
 */
package org.obberen.comp.sch.lzma.t7z;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.obberen.cc.io.Streams;

class LzmaCompressionTest {

	/**
	 * Closing the stream is what writes the end of the LZMA data; the full byte array is returned
	 * only after close.
	 */
	static byte[] compress(org.obberen.comp.sch.lzma.LzmaCompression comp, byte[] data)
		throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = comp.compression().output(bout);
		out.write(data);
		out.close();
		return bout.toByteArray();
	}

	@Test
	void configuredRoundTrip() throws IOException {
		byte[] data = new byte[200000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251 + i / 50000);
		org.obberen.comp.sch.lzma.LzmaCompression.Configuration conf =
			LzmaCompression.getInstance().getConfiguration();
		conf.setDictionarySize(1 << 16);
		conf.setFastBytes(64);
		conf.setLiteralContext(2);
		conf.setLiteralPos(1);
		conf.setPos(1);
		conf.setMatchFinderWidth(2);
		conf.setWithSize(true);
		conf.setWithEndMark(true);
		org.obberen.comp.sch.lzma.LzmaCompression comp = conf.newInstance();
		byte[] coded = compress(comp, data);
		assertTrue(coded.length < data.length / 10);
		// 5 property bytes then the 8 size bytes: lc + lp * 9 + pb * 45, and the dictionary size
		assertEquals(2 + 9 + 45, coded[0]);
		// Bytes 1 to 4 hold the dictionary size little-endian; 1<<16 is 0x00010000, so byte 3 is
		// 1.
		assertEquals(1, coded[3]);
		InputStream in = comp.decompression().input(false, new ByteArrayInputStream(coded));
		// One spare byte lets readFully prove there is nothing past the data, since it must return
		// exactly data.length.
		byte[] back = new byte[data.length + 1];
		assertEquals(data.length, Streams.readFully(in, back));
		assertArrayEquals(data, java.util.Arrays.copyOf(back, data.length));
	}

	@Test
	void refusedSettingsAndBadData() {
		org.obberen.comp.sch.lzma.LzmaCompression.Configuration conf =
			LzmaCompression.getInstance().getConfiguration();
		conf.setFastBytes(1000);
		IOException e = assertThrows(IOException.class,
			() -> compress(conf.newInstance(), new byte[100000]));
		assertEquals("Cannot set fast bytes", e.getMessage());
		conf.setFastBytes(32);
		// Fast bytes is reset to a valid 32 first, so that only the literal context of 9 is
		// refused.
		conf.setLiteralContext(9);
		e = assertThrows(IOException.class, () -> compress(conf.newInstance(), new byte[10]));
		assertEquals("Cannot set literal context, literal pos or pos", e.getMessage());
		// A header shorter than the five property bytes
		e = assertThrows(IOException.class, () -> Streams.consumeAll(
			LzmaCompression.getInstance().decompression()
				.input(false, new ByteArrayInputStream(new byte[3]))));
		assertEquals("Cannot read lzma properties", e.getMessage());
	}
}
