/*
 * Drives the nao command-line tool end to end. Each test builds Tool2 objects through run, which
 * parses the arguments and then acts. It then checks withFailures, the files left in the temporary
 * directory, and the text captured from System.err and System.out. capture swaps the standard
 * output streams for in-memory buffers before each test, and restore puts them back, including
 * System.in, which several tests replace with their own input. Compressed results are checked by
 * decoding them with NaoInputStream rather than by comparing bytes, so the checks hold whichever
 * filter, block size or hashers a run chose.
 */
package org.obberen.comp.arch.nao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obberen.comp.arch.sip.SipArchive1;
import org.obberen.comp.disco.stub.Worker;

/**
 * The jobs of the nao program, each run through Tool2's own steps as main runs them (exit() maps
 * withFailures to the status).
 */
class Tool2Test {
	/**
	 * JUnit gives each test a new empty directory here, and f and p resolve every name against it,
	 * so one test never sees another's files.
	 */
	@TempDir
	File dir;
	/**
	 * Collects what the tool prints on System.err; err() hands it out and clears it, so a test
	 * that does not care about a run's messages calls err() to drop them before checking the next
	 * run's text.
	 */
	final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Collects what -c decompression writes to System.out; err() does not touch it, so a test that
	 * reads it twice resets it in between.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The standard streams as they were before capture, put back by restore.
	 */
	PrintStream sysErr, sysOut;
	InputStream sysIn;

	@BeforeEach
	void capture() {
		sysErr = System.err;
		sysOut = System.out;
		sysIn = System.in;
		// Autoflush makes each println reach the buffer at once, so a check made right after a run
		// sees all of that run's text.
		System.setErr(new PrintStream(err, true));
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restore() {
		System.setErr(sysErr);
		System.setOut(sysOut);
		// System.in is restored too, though capture leaves it alone, because several tests replace
		// it with their own input.
		System.setIn(sysIn);
	}

	/**
	 * Parses first, then acts, and returns the tool so a test can read withFailures and the fields
	 * the arguments set, such as threads, hashers or wait.
	 */
	static Tool2 run(String... args) {
		Tool2 tool = new Tool2();
		tool.processArguments(args);
		tool.doAction();
		return tool;
	}

	String err() {
		String s = err.toString();
		err.reset();
		return s;
	}

	File f(String name) { return new File(dir, name); }
	String p(String name) { return f(name).getPath(); }

	/**
	 * Decimal numbers from first to last inclusive, one per line, in the default charset; text(1,
	 * 3) is 1, 2 and 3 each followed by a newline, six bytes, and text(1, 20000) comes to 18 + 270
	 * + 3600 + 45000 + 60006 = 108894 bytes.
	 */
	static byte[] text(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) sb.append(i).append('\n');
		return sb.toString().getBytes();
	}

	File write(String name, byte[] data) throws IOException {
		File file = f(name);
		// Parent folders are made first so nested names such as d/sub/y.txt can be written; the
		// file is returned so a caller can set its time.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	static byte[] naoData(File file) throws IOException {
		try (InputStream in = new NaoInputStream(file, new ModelBoard.OnMap().forNao())) {
			return in.readAllBytes();
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void helpVersionAndOptionErrors() {
		// -V and -h print to System.err and are not failures.
		assertFalse(run("-V").withFailures);
		assertTrue(err().contains("nao 1.0"));
		assertFalse(run("-h").withFailures);
		assertTrue(err().contains("-d, --decompress"));
		// unknown option, unparsable value, two actions, missing argument, rejected value
		for (String[] args : new String[][] {
			{ "-Z" }, { "-b", "xx" }, { "-d", "-l" }, { "-s" }, { "-y", "foo" } })
		{
			// Each bad argument list must fail and print an error line followed by the usage text;
			// the list goes into the message so a failing case is named.
			assertTrue(run(args).withFailures, Arrays.toString(args));
			String e = err();
			assertTrue(e.startsWith("Error: ") && e.contains("Usage:"), e);
		}
		// With a filter chosen by -a, -o help lists that filter's options.
		run("-a", "bzip2", "-o", "help");
		assertTrue(err().contains("Options for `bzip2'"));
	}

	@Test
	void compressRemovesSourcesUnlessKeptAndRefusesExistingTargets() throws IOException {
		byte[] data = text(1, 20000);
		write("a.txt", data);
		write("b.txt", data);
		// Without -k, each source is removed once its .nao file is written.
		assertFalse(run(p("a.txt"), p("b.txt")).withFailures);
		assertFalse(f("a.txt").exists() || f("b.txt").exists());
		assertArrayEquals(data, naoData(f("a.txt.nao")));
		assertArrayEquals(data, naoData(f("b.txt.nao")));
		write("a.txt", data);
		// The source is back but a.txt.nao is still there, so without -f the run fails and names
		// the target in its reason.
		assertTrue(run("-k", p("a.txt")).withFailures);
		assertTrue(err().contains("reason: Target `" + p("a.txt.nao") + "' exists"));
		assertFalse(run("-k", "-f", p("a.txt")).withFailures);
		// As the check below shows, the suffix ..zz yields a.txt.zz; -k is not given, so this run
		// removes a.txt.
		assertFalse(run("-S", "..zz", p("a.txt")).withFailures);
		assertArrayEquals(data, naoData(f("a.txt.zz")));
		assertFalse(f("a.txt").exists());
	}

	@Test
	void recursiveSkipsExcludedAndKeepsSubfoldersInOutDirectory() throws IOException {
		write("d/x.txt", text(1, 10));
		write("d/sub/y.txt", text(1, 20));
		write("d/sub/z.nao", text(1, 30));
		// -p only reports: with -r the folder is walked and each file is announced as Would
		// compress, yet nothing is written.
		run("-p", "-r", p("d"));
		assertTrue(err().contains("Would compress: " + p("d/x.txt")));
		assertFalse(f("d/x.txt.nao").exists());
		// Without -r a folder argument is skipped with a message.
		run(p("d"));
		assertTrue(err().contains("is a directory -- ignored"));
		// -m writes into out and keeps the layout below d, so sub/y.txt lands in out/sub.
		assertFalse(run("-v", "-r", "-k", "-m", p("out"), p("d")).withFailures);
		assertTrue(err().contains("Compressed: " + p("d/x.txt")));
		assertArrayEquals(text(1, 20), naoData(f("out/sub/y.txt.nao")));
		assertTrue(f("out/x.txt.nao").exists());
		// z.nao already ends in .nao, so it is neither copied to out nor compressed again.
		assertFalse(f("out/sub/z.nao").exists() || f("out/sub/z.nao.nao").exists());
	}

	@Test
	void compressionSettings() throws IOException {
		byte[] data = text(1, 20000);
		write("a", data);
		// Tries every registered filter name on the same input, with -k -f so a stays and a.nao is
		// replaced each time; the preemptive timeout aborts a filter still running after 20
		// seconds.
		for (String alg : Tool2.name2filter.keySet()) {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				Tool2 t = run("-k", "-f", "-a", alg, "-b", "16k", p("a"));
				// olzo1x is expected to be refused with Unsupported filter rather than produce a
				// file.
				if (alg.equals("olzo1x")) {
					assertTrue(t.withFailures);
					assertTrue(err().contains("Unsupported filter"));
				} else {
					assertFalse(t.withFailures, alg);
					assertArrayEquals(data, naoData(f("a.nao")), alg);
				}
			}, alg);
		}
		// Later options combine with earlier ones: naoConf given 64 * 1024 answers with the bzip2
		// id and given one less with LZMA_NOSIZE_ID, -H turns the two hasher names into 1 and 2,
		// and -i, -2, --fast and --best parse without failure.
		Tool2 t = run("-k", "-f", "-a", "bzip2", "-o", "block-size=900k", "-g", "64k", "-a", "lzma",
			"-H", "adler, crc32", "-i", "4,8", "-2", "--fast", "--best", p("a"));
		assertFalse(t.withFailures);
		assertEquals(ModelBoard.BZIP2_ID, t.naoConf(64 * 1024).filter);
		assertEquals(ModelBoard.LZMA_NOSIZE_ID, t.naoConf(64 * 1024 - 1).filter);
		assertArrayEquals(new int[] { 1, 2 }, t.hashers);
		assertArrayEquals(data, naoData(f("a.nao")));
	}

	@Test
	void decompressFindsTheNaoFileWritesStdoutSkipsAndTails() throws IOException {
		byte[] data = text(1, 20000);
		write("a.txt", data);
		run("-b", "16k", p("a.txt"));
		// -d given the plain name finds a.txt.nao beside it, restores a.txt and removes the .nao
		// file.
		assertFalse(run("-d", p("a.txt")).withFailures);
		assertArrayEquals(data, read(f("a.txt")));
		assertFalse(f("a.txt.nao").exists());
		run("-k", "-b", "16k", p("a.txt"));
		// With -k the source a.txt stayed, so decompressing onto it fails.
		assertTrue(run("-d", p("a.txt.nao")).withFailures);
		// -c sends the data to System.out; -s 40000 drops the first 40000 of the 108894 bytes.
		run("-d", "-c", "-s", "40000", p("a.txt.nao"));
		assertArrayEquals(Arrays.copyOfRange(data, 40000, data.length), out.toByteArray());
		out.reset();
		// -n 50 gives the last 50 bytes of the original.
		run("-d", "-c", "-n", "50", p("a.txt.nao"));
		assertArrayEquals(Arrays.copyOfRange(data, data.length - 50, data.length), out.toByteArray());
		assertTrue(f("a.txt.nao").exists());
		run("-d", p("missing"));
		assertTrue(err().contains("Cannot find file `" + p("missing") + "'"));
	}

	@Test
	void listShowsSizesRatioAndTotals() throws IOException {
		write("a", text(1, 1000));
		write("b", text(1, 2000));
		run(p("a"), p("b"));
		// Drops the compression messages so only the listing is split below.
		err();
		run("-l", p("a"), p("b.nao"));
		// Of the four lines, lines[1] is the row for a and lines[3] the totals; lines[0] and
		// lines[2] are not checked.
		String[] lines = err().split("\n");
		assertEquals(4, lines.length);
		// A row holds compressed size, original size, a ratio ending in %, then the .nao path; -l
		// accepts a as well as b.nao.
		String[] a = lines[1].trim().split("\\s+");
		assertEquals(Long.toString(f("a.nao").length()), a[0]);
		assertEquals(Long.toString(text(1, 1000).length), a[1]);
		assertTrue(a[2].endsWith("%") && a[3].equals(p("a.nao")));
		// The totals hold the summed original sizes, 3893 + 8893 = 12786.
		assertTrue(lines[3].contains(Long.toString(text(1, 1000).length + text(1, 2000).length)));
		assertTrue(lines[3].endsWith("(totals)"));
	}

	@Test
	void testActionsTellSoundFilesFromDamagedOnes() throws IOException {
		write("a", text(1, 20000));
		run("-b", "16k", p("a"));
		Files.copy(f("a.nao").toPath(), f("bad.nao").toPath());
		try (RandomAccessFile raf = new RandomAccessFile(f("bad.nao"), "rw")) {
			// read moves the pointer on by one, so the write stores the byte at 20000, xored with
			// 0x55, at offset 20001, leaving the length unchanged.
			raf.seek(20000);
			raf.write(raf.read() ^ 0x55);
		}
		// cut.nao keeps only the first 30000 bytes of a.nao.
		Files.write(f("cut.nao").toPath(), Arrays.copyOf(read(f("a.nao")), 30000));
		assertFalse(run("-T", p("a.nao")).withFailures);
		assertTrue(run("-T", p("cut.nao")).withFailures);
		assertFalse(run("-I", p("a.nao")).withFailures);
		assertTrue(run("-I", p("bad.nao")).withFailures);
		// With -t 2 the same sound file twice passes, while one damaged file among two fails the
		// whole run.
		assertFalse(run("-I", "-t", "2", p("a.nao"), p("a.nao")).withFailures);
		assertTrue(run("-I", "-t", "2", p("a.nao"), p("bad.nao")).withFailures);
		// err has not been cleared since the first -T run, so KO may come from any failing run
		// above.
		assertTrue(err().contains("KO"));
		// following a damaged file leaves no target and keeps the source
		assertTrue(run("-d", "-w", "0.1", p("bad.nao")).withFailures);
		assertTrue(f("bad.nao").exists() && !f("bad").exists());
	}

	@Test
	void stdinCompressionAppendsAndFlushes() throws IOException {
		byte[] one = text(1, 5000), two = text(7, 9000);
		// Input comes from System.in, so s only names the target s.nao.
		System.setIn(new ByteArrayInputStream(one));
		assertFalse(run("-c", p("s")).withFailures);
		assertArrayEquals(one, naoData(f("s.nao")));
		// A second -c run on s without -A fails because s.nao exists.
		assertTrue(run("-c", p("s")).withFailures);
		System.setIn(new ByteArrayInputStream(two));
		// -A adds the new input after the data already in s.nao, so decoding gives one followed by
		// two; -F, -b 4k and -y hash are accepted with it.
		assertFalse(run("-c", "-A", "-F", "-b", "4k", "-y", "hash", p("s")).withFailures);
		assertArrayEquals(concat(one, two), naoData(f("s.nao")));
	}

	@Test
	void verifyMethodsCheckTheWrittenFile() throws IOException {
		write("a", text(1, 5000));
		// Each -y method paired with the word it puts in the verbose message.
		String[][] labels = { { "cmp", "data" }, { "hash", "sha1" }, { "crc", "crc" } };
		for (String[] l : labels) {
			assertFalse(run("-v", "-k", "-f", "-y", l[0], p("a")).withFailures);
			assertTrue(err().contains("Compressed and " + l[1] + "-verified: " + p("a")), l[0]);
		}
		System.setIn(new ByteArrayInputStream(text(1, 10)));
		// From System.in, -y cmp is reported as sha1 verification of s.nao, as the check expects.
		assertFalse(run("-v", "-c", "-y", "cmp", p("s")).withFailures);
		assertTrue(err().contains("Compressed and sha1-verified: " + p("s.nao")));
	}

	@Test
	void recompressesGzSipAndNaoAndJoinsSources() throws IOException {
		byte[] data = text(1, 3000);
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(f("a.gz").toPath()))) {
			gz.write(data);
		}
		Files.copy(f("a.gz").toPath(), f("b.gz").toPath());
		try (OutputStream sip = new SipArchive1().archive(f("s.sip"))) {
			sip.write(data);
		}
		// gz and sip sources are decoded and stored under their base name, a.nao and s.nao, and
		// the sources are removed.
		assertFalse(run(p("a.gz"), p("s.sip")).withFailures);
		assertArrayEquals(data, naoData(f("a.nao")));
		assertArrayEquals(data, naoData(f("s.nao")));
		assertFalse(f("a.gz").exists() || f("s.sip").exists());
		// Length of the first a.nao, kept to show that recompressing it with -a lzma rewrites it
		// in place with different bytes.
		long zlib = f("a.nao").length();
		assertFalse(run("-a", "lzma", p("a.nao")).withFailures);
		assertArrayEquals(data, naoData(f("a.nao")));
		assertNotEquals(zlib, f("a.nao").length());
		// -u -gz: read as it is
		byte[] raw = read(f("b.gz"));
		// The result is named b.gz.nao and decodes to the gzip bytes themselves.
		assertFalse(run("-u", "-gz", p("b.gz")).withFailures);
		assertArrayEquals(raw, naoData(f("b.gz.nao")));
		// -j: the older source comes first
		write("j", text(5, 9)).setLastModified(2000000000000L);
		// j was given the later modification time and j.sip gets the earlier one below, so j.sip
		// counts as the older source.
		try (OutputStream sip = new SipArchive1().archive(f("j.sip"))) {
			sip.write(data);
		}
		f("j.sip").setLastModified(1000000000000L);
		// j and j.sip both map to j.nao, so without -j the run fails; -k keeps both sources for
		// the next run.
		assertTrue(run("-k", p("j"), p("j.sip")).withFailures);
		assertFalse(run("-j", p("j"), p("j.sip")).withFailures);
		// j.sip's data comes first because it is older, although j is named first.
		assertArrayEquals(concat(data, text(5, 9)), naoData(f("j.nao")));
		assertFalse(f("j").exists() || f("j.sip").exists());
		try (ZipOutputStream two = new ZipOutputStream(
				Files.newOutputStream(f("two.sip").toPath()))) {
			for (String name : new String[] { "x", "y" }) {
				two.putNextEntry(new ZipEntry(name));
				two.write(data);
			}
		}
		assertTrue(run(p("two.sip")).withFailures);
		assertTrue(err().contains("reason: `" + p("two.sip") + "' does not hold a single entry"));
	}

	@Test
	void followWritesWhatAnotherWriterAppends() throws Exception {
		byte[] one = text(1, 3000), two = text(3001, 6000);
		// The pipe holds 64 KiB, so writing the 13893-byte first chunk does not block before the
		// writer thread reads.
		PipedOutputStream feed = new PipedOutputStream();
		System.setIn(new PipedInputStream(feed, 1 << 16));
		Thread writer = new Thread(() -> run("-c", "-A", "-F", "-b", "4k", p("x")));
		writer.start();
		feed.write(one);
		feed.flush();
		// Waits up to 500 × 20 ms, that is 10 s, for x.nao to get its first bytes, so the follower
		// starts on a file that has data.
		for (int i = 0; i < 500 && f("x.nao").length() == 0; i++) Thread.sleep(20);
		// A one-slot array carries the follower's tool out of the lambda.
		Tool2[] follower = new Tool2[1];
		Thread reader = new Thread(() -> follower[0] = run("-d", "-w", "0.2", p("x.nao")));
		reader.start();
		// The follower runs on the first chunk alone for a while before the second is sent and the
		// pipe closed.
		Thread.sleep(400);
		feed.write(two);
		feed.close();
		writer.join(10000);
		reader.join(10000);
		assertFalse(reader.isAlive() || follower[0].withFailures);
		// -w 0.2 is kept as 200 in wait.
		assertEquals(200, follower[0].wait);
		assertArrayEquals(concat(one, two), read(f("x")));

		// --follow keeps going, with a header for each file that gives output
		run(p("x"));
		write("y", text(1, 3));
		run(p("y"));
		// -W on two files runs until interrupted; after 1.5 s it must still be alive.
		Thread tail = new Thread(() -> run("-d", "-c", "-W", p("x.nao"), p("y.nao")));
		tail.start();
		Thread.sleep(1500);
		assertTrue(tail.isAlive());
		tail.interrupt();
		tail.join(5000);
		String s = out.toString();
		// Each file's output starts with a blank line and ==> name <==, as tail does for several
		// files.
		assertTrue(s.startsWith("\n==> " + p("x.nao") + " <==\n1\n"), s);
		assertTrue(s.endsWith("\n==> " + p("y.nao") + " <==\n1\n2\n3\n"), s);
	}

	@Test
	void threadsCompressAndDecompressSeveralFiles() throws IOException {
		for (int i = 1; i <= 3; i++) write("f" + i, text(i, 30000));
		Tool2 t = run("-t", "2", "-b", "16k", p("f1"), p("f2"), p("f3"));
		assertEquals(2, t.threads);
		assertFalse(t.withFailures);
		// -t +1 is also accepted, here for decompression.
		assertFalse(run("-d", "-t", "+1", p("f1.nao"), p("f2.nao"), p("f3.nao")).withFailures);
		for (int i = 1; i <= 3; i++) {
			assertArrayEquals(text(i, 30000), read(f("f" + i)));
			assertFalse(f("f" + i + ".nao").exists());
		}
	}

	@Test
	void distributedCompressionThroughTheWorkers() throws Exception {
		int port;
		// Binds port 0 to learn a free port and releases it at once so the worker can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		for (int i = 1; i <= 3; i++) write("f" + i, text(i, 40000));
		Worker worker = Worker.start(port, 3);
		try {
			// -x *2 becomes extraAmend, which doubles its input: 3.0 gives 6.0.
			Tool2 t = run("-D", "127.0.0.1:" + port, "-x", "*2", "-a", "lzma", "-b", "32k",
				p("f1"), p("f2"), p("f3"));
			// Passing err() as the message shows what the tool printed if this fails.
			assertFalse(t.withFailures, err());
			assertEquals(6.0, t.extraAmend.eval(3.0));
		} finally {
			worker.stop();
		}
		for (int i = 1; i <= 3; i++) {
			assertFalse(f("f" + i).exists());
			assertArrayEquals(text(i, 40000), naoData(f("f" + i + ".nao")));
		}
		write("g", text(1, 10));
		// With the worker stopped, the same -D address fails the run with an Error message and g
		// is kept.
		assertTrue(run("-D", "127.0.0.1:" + port, p("g")).withFailures);
		assertTrue(err().contains("Error: "));
		assertTrue(f("g").exists());
	}
}
