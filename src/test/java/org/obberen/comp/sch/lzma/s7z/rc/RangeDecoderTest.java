/*
 * Checks the project's range decoder against the SDK encoder. Each of 2000 rounds encodes eight
 * symbols with bit trees of widths 5, 3, 4, 6 and 8, a reverse tree over a shared probability
 * array, 13 direct bits and one bit model. The decoder must then read them back in exactly the
 * same order, because range-coded data can only be decoded in the order it was written. Reading
 * past the end must finally throw EOFException.
 */
package org.obberen.comp.sch.lzma.s7z.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import org.junit.jupiter.api.Test;

import SevenZip.Compression.RangeCoder.BitTreeEncoder;
import SevenZip.Compression.RangeCoder.Encoder;

class RangeDecoderTest {

	@Test
	void decodesWhatTheSdkEncoderWrote() throws IOException {
		int rounds = 2000;
		int[][] symbols = new int[rounds][8];
		Random random = new Random(3);
		// Skewed symbols, so the probabilities move away from one half
		for (int[] s : symbols)
			for (int j = 0; j < s.length; j++)
				s[j] = random.nextInt(4) == 0 ? random.nextInt(1 << 8) : j;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Encoder enc = new Encoder();
		enc.SetStream(bout);
		enc.Init();
		BitTreeEncoder t5 = new BitTreeEncoder(5), t3 = new BitTreeEncoder(3),
			t4 = new BitTreeEncoder(4), t6 = new BitTreeEncoder(6), t8 = new BitTreeEncoder(8);
		for (BitTreeEncoder t : new BitTreeEncoder[] {t5, t3, t4, t6, t8})
			t.Init();
		// The reverse tree at offset 7 with 5 bits uses indices 7+1 through 7+31 = 38, so 40
		// models is enough.
		short[] shared = new short[40], bits = new short[2];
		Encoder.InitBitModels(shared);
		Encoder.InitBitModels(bits);
		for (int[] s : symbols) {
			t5.Encode(enc, s[0] & 31);
			t5.ReverseEncode(enc, s[1] & 31);
			BitTreeEncoder.ReverseEncode(shared, 7, enc, 5, s[2] & 31);
			t3.Encode(enc, s[3] & 7);
			t4.Encode(enc, s[4] & 15);
			t4.ReverseEncode(enc, s[5] & 15);
			t6.Encode(enc, s[6] & 63);
			t8.Encode(enc, s[7]);
			// s[7]^s[0] fits in 8 bits, so the upper 5 of the 13 direct bits are always zero.
			enc.EncodeDirectBits(s[7] ^ s[0], 13);
			enc.Encode(bits, 1, s[1] & 1);
		}
		// FlushData pushes out the pending range state; without it the last symbols could not be
		// decoded.
		enc.FlushData();
		enc.FlushStream();

		RangeDecoder dec = new RangeDecoder(new ByteArrayInputStream(bout.toByteArray()));
		BitTreeDecoder d5 = new BitTreeDecoder(5);
		BitTreeDecoder3 d3 = new BitTreeDecoder3();
		BitTreeDecoder4 d4 = new BitTreeDecoder4();
		BitTreeDecoder6 d6 = new BitTreeDecoder6();
		BitTreeDecoder8 d8 = new BitTreeDecoder8();
		short[] dshared = new short[40], dbits = new short[2];
		// Decoder models must start from the same initial probabilities as the encoder's, or every
		// decoded bit would drift.
		RangeCoding.Do.initBitModels(dshared);
		RangeCoding.Do.initBitModels(dbits);
		for (int[] s : symbols) {
			assertEquals(s[0] & 31, d5.decode(dec));
			assertEquals(s[1] & 31, d5.reverseDecode(dec));
			assertEquals(s[2] & 31, BitTreeDecoder.reverseDecode(dshared, 7, dec, 5));
			assertEquals(s[3] & 7, d3.decode(dec));
			assertEquals(s[4] & 15, d4.decode(dec));
			assertEquals(s[5] & 15, d4.reverseDecode(dec));
			assertEquals(s[6] & 63, d6.decode(dec));
			assertEquals(s[7], d8.decode(dec));
			assertEquals(s[7] ^ s[0], dec.decodeDirectBits(13));
			assertEquals(s[1] & 1, dec.decodeBit(dbits, 1));
		}
		// Input ends while bits are still asked for
		assertThrows(EOFException.class, () -> {
			// 100 reads of 16 bits need 200 bytes, far more than remain after the last symbol, so
			// EOFException must occur.
			for (int i = 0; i < 100; i++)
				dec.decodeDirectBits(16);
		});
	}
}
