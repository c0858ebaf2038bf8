/*
 * Tests a bridge that sends blocks over RMI to a remote compressor and returns results through
 * callbacks. The first test starts a Worker with three threads on a free local port. For each of
 * two filters it submits four random blocks, waits on a latch for every callback, and writes each
 * block with its returned bytes into one nao file. The whole file is then read back and compared
 * with the plain data. The second test checks that start fails with an IOException naming host and
 * port, both when nothing listens and when an empty registry does.
 */
package org.obberen.comp.disco;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obberen.comp.arch.nao.ModelBoard;
import org.obberen.comp.arch.nao.NaoInputStream;
import org.obberen.comp.arch.nao.NaoOutputStream;
import org.obberen.comp.disco.stub.Worker;

class CompressorBridgeTest {
	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed and only the number
	 * is returned.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void blocksComeBackCompressedThroughCallbacks(@TempDir File dir) throws Exception {
		int port = freePort();
		Worker worker = Worker.start(port, 3);
		CompressorBridge bridge = new CompressorBridge(new InetSocketAddress("127.0.0.1", port));
		try {
			bridge.start();
			// The bridge reports the worker's thread count of 3, which shows that start reached
			// the worker.
			assertEquals(3, bridge.getThreads());
			ModelBoard board = new ModelBoard.OnMap().forNao();
			File file = new File(dir, "d.nao");
			NaoOutputStream out = new NaoOutputStream(file, false, board);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			// A fixed seed gives the same blocks on every run, and limiting bytes to 'a' through
			// 'd' keeps them compressible.
			Random random = new Random(6);
			for (int filter : new int[] { ModelBoard.ZLIB_UNWRAPPED_ID, ModelBoard.LZMA_ID }) {
				byte[][] ubs = new byte[4][];
				Map<Integer, Object> results = new ConcurrentHashMap<>();
				// The error callback and the compressed callback both count down, so await returns
				// even when a block fails; the assertInstanceOf below then rejects the Throwable.
				CountDownLatch done = new CountDownLatch(ubs.length);
				for (int i = 0; i < ubs.length; i++) {
					ubs[i] = new byte[20000 + i];
					for (int j = 0; j < ubs[i].length; j++)
						ubs[i][j] = (byte) ('a' + random.nextInt(4));
					final int k = i;
					// Callbacks may arrive on other threads, so results are stored in a concurrent
					// map keyed by block index k, not by arrival order.
					bridge.compress(board.getFilter(filter).configuration(), ubs[i],
						new Compressor.Callback() {
							public String id() { return "" + k; }
							public void error(Throwable error) { results.put(k, error); done.countDown(); }
							public void compressed(byte[] data) { results.put(k, data); done.countDown(); }
						});
				}
				assertTrue(done.await(30, TimeUnit.SECONDS));
				// The filter id is set before any block compressed with that filter is written.
				out.setFilters(new int[] { filter });
				for (int i = 0; i < ubs.length; i++) {
					byte[] cbs = assertInstanceOf(byte[].class, results.get(i));
					out.suppose(ubs[i], 0, ubs[i].length, cbs, 0, cbs.length);
					// Plain bytes are collected in the same order as they are written, so the
					// final read must return all eight blocks in sequence across both filters.
					all.write(ubs[i]);
				}
			}
			out.close();
			try (InputStream in = new NaoInputStream(file, board)) {
				assertArrayEquals(all.toByteArray(), in.readAllBytes());
			}
		} finally {
			// Stopping in finally releases the registry port even when an assertion fails.
			bridge.shouldStop();
			worker.stop();
		}
	}

	@Test
	void startFailsNamingTheAddressWithoutRegistryOrWorker() throws Exception {
		int port = freePort();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		IOException e = assertThrows(IOException.class, () -> new CompressorBridge(address).start());
		assertTrue(e.getMessage().contains("127.0.0.1:" + port), e.getMessage());
		// A registry with nothing bound is still not a worker, so start must fail again with the
		// address in its message.
		Registry empty = LocateRegistry.createRegistry(port);
		try {
			e = assertThrows(IOException.class, () -> new CompressorBridge(address).start());
			assertTrue(e.getMessage().contains("127.0.0.1:" + port), e.getMessage());
		} finally {
			UnicastRemoteObject.unexportObject(empty, true);
		}
	}
}
