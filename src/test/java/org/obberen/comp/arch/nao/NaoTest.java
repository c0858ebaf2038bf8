/*
 * Writes Nao files into a fresh temporary directory with NaoOutputStream and checks that
 * NaoInputStream, SeekableNaoInputStream, NaoArchive1 and the lower Nao and IndexNode calls give
 * the same bytes back. Most tests build a file through write(), which sets one filter, the
 * hashers, the chunk size and optionally the index sizes. They then compare the read stream with
 * the source bytes through assertReads. nodes() walks the node headers by their sizes, and the
 * later tests damage, cut, append to or half-write files to check errors and online reading.
 */
package org.obberen.comp.arch.nao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import org.obberen.cc.io.Streams;
import org.obberen.comp.trans.Compression;

class NaoTest {
	static final ModelBoard BOARD = new ModelBoard.OnMap().forNao();
	/**
	 * Hasher id sets for the round trips, including the empty set.
	 */
	static final int[][] HASHERS = { {}, { 2 }, { 1 }, { 1, 2 } };

	@TempDir
	File dir;

	/** Text-like data, so every filter has something to compress. */
	static byte[] data(int n, long seed) {
		Random r = new Random(seed);
		byte[] bs = new byte[n];
		// The bound r.nextInt(26) + 1 lies in 1..26, so each byte is a lowercase letter skewed
		// toward 'a'; a bound of 1 gives 'a' itself. The same n and seed give the same bytes.
		for (int i = 0; i < n; i++) bs[i] = (byte) ('a' + r.nextInt(r.nextInt(26) + 1));
		return bs;
	}

	File write(String name, boolean append, int filter, int[] hashers,
			int chunk, int[] indexes, byte[] bs) throws IOException {
		File f = new File(dir, name);
		NaoOutputStream out = new NaoOutputStream(f, append, BOARD);
		out.setFilters(new int[] { filter });
		out.setHashers(hashers);
		out.setChunkSize(chunk);
		// A null indexes keeps the stream's own index sizes.
		if (indexes != null) out.setIndexSizes(indexes);
		out.write(bs);
		out.close();
		return f;
	}

	/** Ends at the first difference, so a stream that never ends fails too. */
	static void assertReads(byte[] bs, InputStream in) throws IOException {
		try (InputStream i = in) {
			// -1 is the result taken as no difference through both ends; try-with-resources closes
			// the stream even when the assertion fails.
			assertEquals(-1, Streams.cmp(new ByteArrayInputStream(bs), i));
		}
	}

	/** Types and positions of the nodes, walked by their sizes. */
	static List<long[]> nodes(File f) throws IOException {
		List<long[]> list = new ArrayList<long[]>();
		Nao nao = new Nao(BOARD).openRead(f);
		try {
			// Adding a header's node size to its position reaches the next header; a header of
			// type 0 ends the walk and is not listed.
			long ipos = nao.getFirstNodePosition();
			NodeHeader h;
			while (!(h = nao.getHeaderAt(ipos)).hasType(0)) {
				list.add(new long[] { h.getType(), ipos, h.getDepth() });
				ipos += h.getNodeSize();
			}
		}
		finally {
			nao.close();
		}
		return list;
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 2, 3, 4, 5, 6, 7, 8 })
	void roundTripsEachFilterAndHasherSet(int filter) throws IOException {
		for (int[] hs : HASHERS) {
			// The size doubles as the seed; at a chunk size of 16384, 50000 bytes span four
			// chunks, three full and one of 848 bytes.
			for (int n : new int[] { 0, 100, 50000 }) {
				byte[] bs = data(n, n);
				File f = write("f" + filter + "-" + hs.length + "-" + n, false,
					filter, hs, 16384, null, bs);
				assertReads(bs, new NaoInputStream(f, BOARD));
				assertEquals(n, new NaoArchive1(BOARD).uncompressedSize(f));
			}
		}
	}

	/** A decoder without an end mark may give bytes past the data: the node's size drops them. */
	@Test
	void lzmaWithoutEndMarkKeepsTheNodeSize() throws IOException {
		Random r = new Random(220);
		byte[] bs = new byte[220];
		for (int i = 0; i < bs.length; i++) bs[i] = (byte) r.nextInt(256);
		// 220 random bytes rather than letters, with the filter that writes no end mark; the read
		// must end after exactly 220 bytes.
		assertReads(bs, new NaoInputStream(write("eos", false,
			ModelBoard.LZMA_NOEOS_ID, new int[] { 2 }, 16384, null, bs), BOARD));
	}

	@Test
	void archiveDefaultsRoundTrip() throws IOException {
		NaoArchive1 a = new NaoArchive1();
		File f = new File(dir, "a.nao");
		byte[] bs = data(3000000, 1);
		try (OutputStream out = a.archive(f)) {
			out.write(bs);
		}
		assertReads(bs, a.unarchive(f));
		// With 3,000,000 bytes the file must stay under 2,400,000 bytes.
		assertTrue(f.length() < bs.length * 0.8); // compressed by default
	}

	@Test
	void configuresFiltersByStrings() throws IOException {
		// A board of its own, so the configured filters do not reach the shared BOARD.
		ModelBoard board = new ModelBoard.OnMap().forNao();
		FilterModel bzip2 = board.getFilter(ModelBoard.BZIP2_ID);
		bzip2.configure("block-size=100k, ib=8k");
		assertTrue(bzip2.configurationHelp().contains("block-size, block: Split input"));
		FilterModel lzma = board.getFilter(ModelBoard.LZMA_ID);
		lzma.configure("d=64k, fb=64, buffer=64k");
		String help = lzma.configurationHelp();
		assertTrue(help.contains("dictionary-size, dictionary, d: Dictionary size"), help);
		assertTrue(help.contains("input-buffer, read-buffer, buffer, ib: Input buffer"), help);
		// An unknown key, a non-numeric value, a key with no value and a negative size each throw
		// IllegalArgumentException.
		for (String bad : new String[] { "nope=1", "ib=lots", "block", "ib=-1" })
			assertThrows(IllegalArgumentException.class, () -> bzip2.configure(bad), bad);
		byte[] bs = data(300000, 2);
		for (int filter : new int[] { ModelBoard.BZIP2_ID, ModelBoard.LZMA_ID }) {
			File f = new File(dir, "conf" + filter);
			try (NaoOutputStream out = new NaoOutputStream(f, false, board)) {
				out.setFilters(new int[] { filter });
				out.write(bs);
			}
			assertReads(bs, new NaoInputStream(f, board));
		}
	}

	@Test
	void laysIndexNodesByHeight() throws IOException {
		byte[] bs = data(40 * 1000, 3);
		// 40000 bytes in chunks of 1000 make 40 data nodes, indexed with sizes 3 and 2.
		File f = write("idx", false, 0, new int[] { 2 }, 1000, new int[] { 3, 2 }, bs);
		List<long[]> nodes = nodes(f);
		Nao nao = new Nao(BOARD).openRead(f);
		int data = 0, listed = 0;
		for (long[] n : nodes) {
			// Type 2 nodes count as data; any other listed node is loaded as an index node.
			if (n[0] == 2) data++;
			else {
				IndexNode in = IndexNode.load(nao, null, n[1], nao.getHeaderAt(n[1]));
				long[] ds = new long[in.length()], is = new long[in.length()];
				in.get(0, ds, is, 0, in.length());
				// Each image position an entry holds must be a node header; listed counts the
				// entries of index nodes not of height 1.
				for (long ip : is) {
					NodeHeader h = nao.getHeaderAt(ip);
					// height 0 lists data nodes, height 1 the index nodes of height 0
					assertEquals(n[2] == 0 ? 2 : 1, h.getType());
					if (n[2] == 1) assertEquals(0, h.getDepth());
					else listed++;
				}
			}
		}
		nao.close();
		assertEquals(40, data);
		assertEquals(39, listed); // all but the first
		// At least one index node has height 1, so the depth check above was reached.
		assertTrue(nodes.stream().anyMatch(n -> n[0] == 1 && n[2] == 1));
		assertReads(bs, new NaoInputStream(f, BOARD));
	}

	@Test
	void walksPastIndexesSkipsWithinANodeAndLoadsFixedStepIndexes() throws IOException {
		byte[] bs = data(3000, 13);
		// 3000 bytes in chunks of 1000 make three data nodes, with an index node among them.
		File f = write("walk", false, 0, new int[] { 2 }, 1000, new int[] { 3 }, bs);
		Nao nao = new Nao(BOARD).openRead(f);
		InDataNode second = nao.getFirstDataNode().getNext(); // an index node stands before it
		assertEquals(nodes(f).get(2)[1], second.ipos);
		// Reading 100 bytes puts the second node, which holds bytes 1000 to 1999, at 1100.
		assertEquals(100, second.getInput().read(new byte[100]));
		// skipTo(1500) returns the 400 bytes it skipped, from 1100 to 1500.
		assertEquals(400, second.skipTo(1500));
		// The node's input stops at its own end, giving only bytes 1500 to 1999.
		assertReads(Arrays.copyOfRange(bs, 1500, 2000), second.getInput());
		nao.close();

		// The second part builds index nodes by hand on a new file: the first is given 100 where
		// the second is given -1.
		nao = new Nao(BOARD).openWrite(new File(dir, "fixed"));
		long ipos = nao.getFirstNodePosition();
		IndexNode fixed = IndexNode.create(nao, 0, 2, 0, ipos, false, 100, false, true);
		long next = ipos + fixed.getNodeSize();
		IndexNode unknown = IndexNode.create(nao, 0, 2, 200, next, false, -1, false, true);
		fixed.index(100, next); // the first entry lies one step past the node's dpos
		fixed.index(200, next + 50);
		fixed.flushModifications();
		unknown.index(200, next + 100);
		assertTrue(unknown.flushModifications());
		assertNotNull(nao.getHeaderAt(next)); // the fixed node kept to its size
		IndexNode loaded = IndexNode.load(nao, null, ipos, nao.getHeaderAt(ipos));
		assertEquals(2, loaded.length());
		// 250 lies past the entry for 200, so location gives that entry's image, next + 50.
		assertEquals(next + 50, loaded.location(250).image);
		nao.close();
	}

	@Test
	void appendsAfterOldNodes() throws IOException {
		byte[] a = data(5000, 4), b = data(7000, 5);
		File f = write("app", false, 3, new int[] { 2 }, 2000, null, a);
		// The appended part differs in filter, hashers and chunk size, yet both parts must read
		// back as one stream of 12000 bytes, the size the archive must report.
		write("app", true, 5, new int[] { 1 }, 3000, null, b);
		byte[] ab = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		assertReads(ab, new NaoInputStream(f, BOARD));
		assertEquals(ab.length, new NaoArchive1(BOARD).uncompressedSize(f));
	}

	@Test
	void seeksInNodesAtBordersAndEnd() throws IOException {
		byte[] bs = data(100 * 1000, 6);
		File f = write("seek", false, 3, new int[] { 2 }, 1000, new int[] { 4, 3 }, bs);
		// 0 is the start, 1500 lies inside a node, 7000 on a node border, 73999 on a node's last
		// byte, 99999 on the last byte and 100000 at the end, which must read as empty.
		for (int pos : new int[] { 0, 1500, 7000, 73999, 99999, 100000 }) {
			SeekableNaoInputStream in = new SeekableNaoInputStream(f, BOARD);
			assertEquals(bs.length, in.size());
			in.seek(pos);
			assertReads(Arrays.copyOfRange(bs, pos, bs.length), in);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 2, 3, 0 })
	void readsOnlineWhatWasFlushed(int filter) throws IOException {
		File f = new File(dir, "online");
		byte[] bs = data(30000, 7);
		NaoOutputStream out = new NaoOutputStream(f, false, BOARD);
		out.setFilters(new int[] { filter });
		// At the flush, one 12000-byte node is full and the other 8000 bytes sit in the open node.
		out.setChunkSize(12000);
		out.write(bs, 0, 20000);
		out.flush();
		SeekableNaoInputStream in = new SeekableNaoInputStream(f, BOARD);
		// The buffer is larger than all 30000 bytes, so each 0 from read comes with a len above
		// zero.
		byte[] buf = new byte[40000];
		int n = 0, r;
		while ((r = in.read(buf, n, buf.length - n)) > 0) n += r;
		// 0 rather than -1 tells that more may come, so the same stream is read on after the
		// writer closes.
		assertEquals(0, r);
		// store has no end of its own, so it waits for the node that is still open
		assertEquals(filter == 0 ? 12000 : 20000, n);
		out.write(bs, 20000, 10000);
		out.close();
		while ((r = in.read(buf, n, buf.length - n)) > 0) n += r;
		assertEquals(-1, r);
		in.close();
		assertArrayEquals(bs, Arrays.copyOf(buf, n));
	}

	@Test
	void seeksPastTheFlushedDataAndSeesAnAppend() throws IOException {
		File f = new File(dir, "live");
		byte[] bs = data(40000, 8);
		NaoOutputStream out = new NaoOutputStream(f, false, BOARD);
		out.setFilters(new int[] { 3 });
		out.setChunkSize(4096);
		out.write(bs, 0, 20000);
		out.flush();
		SeekableNaoInputStream in = new SeekableNaoInputStream(f, BOARD);
		byte[] buf = new byte[40000];
		// Seeking to 25000, past the 20000 flushed bytes, must return within ten seconds instead
		// of waiting for the writer; the read after it gives 0.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> in.seek(25000));
		assertEquals(0, in.read(buf));
		out.write(bs, 20000, 10000);
		out.close();
		int n = 0, r;
		while ((r = in.read(buf, n, buf.length - n)) > 0) n += r;
		assertEquals(-1, r);
		// the append's nodes stand where the end was
		write("live", true, 3, new int[0], 4096, null, Arrays.copyOfRange(bs, 30000, 40000));
		while ((r = in.read(buf, n, buf.length - n)) > 0) n += r;
		// The stream reads past its earlier -1 into the appended bytes, for bytes 25000 to 39999
		// in all.
		assertEquals(-1, r);
		in.close();
		assertArrayEquals(Arrays.copyOfRange(bs, 25000, 40000), Arrays.copyOf(buf, n));
	}

	@Test
	void supposesNodesFilteredElsewhere() throws IOException {
		File f = new File(dir, "sup");
		byte[] a = data(3000, 8), b = data(4000, 9);
		try (NaoOutputStream out = new NaoOutputStream(f, false, BOARD)) {
			out.setFilters(new int[] { ModelBoard.ZLIB_WRAPPED_ID });
			Compression.Configuration<? extends Compression> conf =
				BOARD.getFilter(ModelBoard.ZLIB_WRAPPED_ID).configuration();
			for (byte[] ubs : new byte[][] { a, b }) {
				ByteArrayOutputStream cbs = new ByteArrayOutputStream();
				// Each block is compressed apart with the filter's own Compression; suppose hands
				// the stream the plain block with its compressed bytes, and reading must give both
				// blocks in order.
				try (OutputStream c = conf.newInstance().compression().output(cbs)) {
					c.write(ubs);
				}
				out.suppose(ubs, 0, ubs.length, cbs.toByteArray(), 0, cbs.size());
			}
		}
		byte[] ab = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		assertReads(ab, new NaoInputStream(f, BOARD));
	}

	static void flip(File f, long pos) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(pos);
			int b = raf.read();
			raf.seek(pos);
			// XOR with 0x10 changes one bit of the byte.
			raf.write(b ^ 0x10);
		}
	}

	@Test
	void reportsBrokenFiles() throws IOException {
		File text = new File(dir, "text");
		Files.write(text.toPath(), data(100, 10));
		// 100 plain letters fail at opening, before any node is read.
		assertThrows(BadNaoSignatureException.class, () -> new NaoInputStream(text, BOARD));

		byte[] bs = data(5000, 11);
		File f = write("bad", false, 0, new int[] { 2 }, 100000, null, bs);
		// The first node starts right after the file header.
		long first = NaoHeader.SIZE;
		// Changing a data byte fails only while reading, as a CRC mismatch.
		flip(f, first + 20 + 100); // the header takes 20 bytes with one filter and one hasher
		IOException e = assertThrows(IOException.class,
			() -> Streams.consumeAll(new NaoInputStream(f, BOARD)));
		assertTrue(e.getMessage().contains("and computed CRC"), e.getMessage());

		// Byte 8 of the first node's header; the earlier flip stays, and the header fault is what
		// is thrown.
		flip(f, first + 8);
		assertThrows(HeaderChecksumMismatchException.class,
			() -> Streams.consumeAll(new NaoInputStream(f, BOARD)));
		// A changed byte in the file header makes the constructor throw already.
		flip(f, 10);
		assertThrows(HeaderChecksumMismatchException.class,
			() -> new NaoInputStream(f, BOARD));

		File g = write("unknown", false, 3, new int[] { 2 }, 100000, null, bs);
		// A board holding only a StoreFilter cannot decode the file written with filter 3.
		ModelBoard noZlib = new ModelBoard.OnMap().with(new StoreFilter(0));
		e = assertThrows(NaoException.class,
			() -> Streams.consumeAll(new NaoInputStream(g, noZlib)));
		assertTrue(e.getMessage().contains("Unsupported filter"), e.getMessage());
	}

	@Test
	void failsOnTruncatedFiles() throws IOException {
		byte[] bs = data(5000, 12);
		File f = write("cut", false, 0, new int[] { 2 }, 2000, null, bs);
		long len = f.length();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(len - 12); // no end of nodes
		}
		assertThrows(NaoFormatException.class,
			() -> Streams.consumeAll(new NaoInputStream(f, BOARD)));
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// The length counts from the uncut size, so 100 bytes go in all.
			raf.setLength(len - 100); // inside the last node
		}
		assertThrows(IOException.class, () -> Streams.consumeAll(new NaoInputStream(f, BOARD)));
	}
}
