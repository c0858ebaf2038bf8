/*
 * Stand-in for the DisCo compression workers, a server that is not part of this project. It
 * binds one RemoteCompressor in an RMI registry on a port of this machine, offers the thread
 * count given on its command line and compresses every block for real with the configuration
 * it is sent.
 *
 * Usage: Worker [port [threads]]   (defaults: 53696 and the available processors)
 * The stub it hands out names 127.0.0.1 unless java.rmi.server.hostname says otherwise.
 */
package org.obberen.comp.disco.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.Semaphore;

import org.obberen.comp.disco.RemoteCompressor;
import org.obberen.comp.trans.Compression;

public class Worker implements RemoteCompressor {
	protected final int threads;
	protected final Semaphore running;
	protected Registry registry;

	public Worker(int threads) {
		this.threads = threads;
		this.running = new Semaphore(threads, true);
	}

	public static void main(String[] args) throws RemoteException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 53696;
		int threads = args.length > 1 ? Integer.parseInt(args[1])
			: Runtime.getRuntime().availableProcessors();
		start(port, threads);
		System.err.println("DisCo stand-in worker: " + threads + " threads, registry port " + port);
		// Serves until killed, also when run by a launcher that returns once main does.
		Thread.currentThread().join();
	}

	public static Worker start(int port, int threads) throws RemoteException {
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		Worker worker = new Worker(threads);
		worker.registry = LocateRegistry.createRegistry(port);
		worker.registry.rebind(NAME, UnicastRemoteObject.exportObject(worker, 0));
		return worker;
	}

	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	public int getThreads() {
		return threads;
	}

	public byte[] compress(Compression.Configuration<? extends Compression> conf, byte[] data)
		throws IOException
	{
		try {
			running.acquire();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream out = conf.newInstance().compression().output(bos);
			out.write(data);
			out.close();
			return bos.toByteArray();
		} finally {
			running.release();
		}
	}
}
