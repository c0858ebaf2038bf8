/*
 * Round-trips bit fields through BitsSink and BitsSpring, using small subclasses that expose their
 * protected write and read steps. One test writes a mixed run of widths and reads them back in
 * order. The other feeds the reader a stream that yields a single byte per read.
 */
package org.obberen.comp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class BitsTest {

	static class Writer extends BitsSink {
		Writer(OutputStream out) { super(out, 4); }
		void field(int n, int w) throws IOException { emit(n, w); }
		void zero() throws IOException { emit0(); }
		void octet(int n) throws IOException { emitByte(n); }
	}

	static class Reader extends BitsSpring {
		Reader(InputStream in) { super(in, 2); }
		/**
		 * ensureSB must come first so sb holds at least w bits; the low w bits are the field, and
		 * skipSB then drops them.
		 */
		int field(int w) throws IOException {
			ensureSB(w);
			int v = sb & ((1 << w) - 1);
			skipSB(w);
			return v;
		}
	}

	@Test
	void fieldsComeBack() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Writer w = new Writer(bout);
		int[][] fields = new int[300][];
		for (int i = 0; i < fields.length; i++) {
			// i % 3 picks the kind: 0 writes a field of width 1 + i % 16, 1 a whole byte, 2 a
			// single zero bit; for example i = 3 gives width 4 and value 121509 & 15 = 5.
			int kind = i % 3, width = kind == 0 ? 1 + i % 16 : kind == 1 ? 8 : 1;
			int value = kind == 2 ? 0 : (i * 40503) & ((1 << width) - 1);
			fields[i] = new int[] {value, width};
			if (kind == 0) w.field(value, width);
			else if (kind == 1) w.octet(value);
			else w.zero();
		}
		w.close();
		// Lowest bit first: the first field, 0 in one bit, then the byte 40503 & 255 = 55.
		assertEquals(55 << 1 & 0xFF, bout.toByteArray()[0] & 0xFF);
		Reader r = new Reader(new ByteArrayInputStream(bout.toByteArray()));
		for (int[] f : fields)
			assertEquals(f[0], r.field(f[1]));
	}

	@Test
	void fieldsComeBackFromAStreamThatGivesOneByteARead() throws IOException {
		// Serving at most one byte per read makes the reader refill several times within one
		// 16-bit field.
		InputStream oneByteARead = new ByteArrayInputStream(new byte[] {0x34, 0x12, 0x78, 0x56}) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		Reader r = new Reader(oneByteARead);
		// Fields come lowest byte first, so 0x34 then 0x12 read as 0x1234.
		assertEquals(0x1234, r.field(16));
		assertEquals(0x5678, r.field(16));
	}
}
