/*
 * Interleaves four BubbleOutputStreams with different ids and sizes into one shared byte stream,
 * then reads each id's data back through BubblingInput. Reading starts from the last id written,
 * so each stream must find its own bubbles among the others'. A copy cut short must end in
 * EOFException rather than a quiet end of data.
 */
package org.obberen.comp.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.obberen.cc.io.Streams;

class BubbleTest {

	@Test
	void eachIdGetsItsBytes() throws IOException {
		// Ids 2 and 5 take short headers for small bubbles; 10 and 126 always long ones, and
		// 5000-byte bubbles take long headers for any id.
		int[] ids = {2, 5, 10, 126};
		// Bubble sizes, paired by position with ids.
		int[] sizes = {100, 5000, 64, 65536};
		ByteArrayOutputStream shared = new ByteArrayOutputStream();
		BubbleOutputStream[] outs = new BubbleOutputStream[ids.length];
		byte[][] data = new byte[ids.length][];
		for (int k = 0; k < ids.length; k++) {
			outs[k] = new BubbleOutputStream(shared, ids[k], sizes[k]);
			// Each stream gets 150000 + k bytes with its own pattern, so data swapped between ids
			// would fail the comparison.
			data[k] = new byte[150000 + k];
			for (int i = 0; i < data[k].length; i++)
				data[k][i] = (byte) (i * (k + 3) + k);
		}
		for (int off = 0; off < 150000; off += 7000)
			for (int k = 0; k < ids.length; k++) {
				// one byte alone, then a run that may exceed a bubble
				outs[k].write(data[k][off]);
				// Each round writes 1 + 6999 = 7000 bytes; the last round, at 147000, writes 1 +
				// 2999 = 3000 and so ends exactly at 150000.
				outs[k].write(data[k], off + 1, Math.min(6999, 150000 - off - 1));
			}
		for (int k = 0; k < ids.length; k++) {
			// Writes the k extra bytes, 0 to 3, before closing.
			outs[k].write(data[k], 150000, k);
			outs[k].close();
		}
		BubblingInput group = new BubblingInput(new ByteArrayInputStream(shared.toByteArray()));
		for (int k = ids.length - 1; k >= 0; k--) {
			BubbleInputStream in = group.getStream(ids[k]);
			// Ten spare bytes let readFully show the stream ends exactly at the data's length.
			byte[] back = new byte[data[k].length + 10];
			assertEquals(data[k].length, Streams.readFully(in, back));
			assertArrayEquals(data[k], Arrays.copyOf(back, data[k].length));
			assertEquals(-1, in.read());
		}
		// Cut before the end markers
		byte[] cut = Arrays.copyOf(shared.toByteArray(), 3000);
		// The first 3000 bytes hold part of id 2's data but none of the end markers.
		BubbleInputStream in = new BubblingInput(new ByteArrayInputStream(cut)).getStream(2);
		assertThrows(EOFException.class, () -> Streams.consumeAll(in));
	}
}
