package org.obberen.comp.sch.lzma.s7z.win;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class OutWindowTest {

	@Test
	void bytesAndCopiesIncludingACopyCutAtTheWindowEnd() throws IOException {
		OutWindow w = new OutWindow(8);
		for (byte b : new byte[] {'a', 'b', 'c'})
			w.putByte(b);
		assertEquals('c', w.getLastByte());
		assertEquals('a', w.getByte(2));
		// distance 2 from 'c' is 'a'; length 4 repeats "abc" into the bytes it writes
		w.copyBlock(2, 4);
		assertEquals(7, w.available());
		byte[] got = new byte[7];
		assertEquals(7, w.read(got, 0, 7));
		assertArrayEquals("abcabca".getBytes(), got);
		// One slot is left, so a copy of 5 is cut: 1 now, 4 once the window is read and wraps
		w.copyBlock(0, 5);
		assertTrue(w.isFull());
		assertEquals('a', w.read());
		assertEquals(4, w.available());
		got = new byte[4];
		assertEquals(4, w.read(got, 0, 10));
		assertArrayEquals("aaaa".getBytes(), got);
		assertEquals(-1, w.read());
		assertTrue(w.isEmpty());
	}
}
