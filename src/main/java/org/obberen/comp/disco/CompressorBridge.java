package org.obberen.comp.disco;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.obberen.cc.lang.Function1;
import org.obberen.comp.trans.Compression;

/**
 * Sends blocks to the DisCo workers found in the RMI registry at an address. As many blocks are
 * in flight as the workers have threads, amended by the overwork function. The threads are asked
 * again every POLL_SECONDS, and a change is told to the listener.
 */
public class CompressorBridge implements Compressor {
	public static final int POLL_SECONDS = 10;

	protected final InetSocketAddress address;
	protected final String name;
	protected Function1<Double, Double> overwork = null;
	protected Runnable threadsChangeListener = null;
	protected RemoteCompressor remote = null;
	protected volatile int threads = 0;
	protected ScheduledThreadPoolExecutor senders = null;

	public CompressorBridge(InetSocketAddress address) {
		this.address = address;
		this.name = address.getHostString() + ":" + address.getPort();
	}

	public void setOverwork(Function1<Double, Double> overwork) {
		this.overwork = overwork;
	}
	public void setThreadsChangeListener(Runnable listener) {
		this.threadsChangeListener = listener;
	}
	public int getThreads() {
		return threads;
	}

	/**
	 * Fails at once, naming the address, when no registry or no worker answers there.
	 */
	public void start() throws IOException {
		try {
			remote = (RemoteCompressor) LocateRegistry.getRegistry(
				address.getHostString(), address.getPort()).lookup(RemoteCompressor.NAME);
			threads = remote.getThreads();
		} catch (NotBoundException e) {
			throw new IOException("No DisCo compressor in the registry at " + name, e);
		} catch (RemoteException e) {
			throw new IOException("Cannot reach the DisCo registry at " + name
				+ ": " + e.getMessage(), e);
		}
		senders = new ScheduledThreadPoolExecutor(senders(), new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DisCo-" + name);
				t.setDaemon(true);
				return t;
			}
		});
		senders.scheduleWithFixedDelay(new Runnable() {
			public void run() { poll(); }
		}, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
	}

	protected int senders() {
		double n = overwork == null ? threads : overwork.eval((double) threads);
		return Math.max(1, (int) Math.round(n));
	}

	protected void poll() {
		int n;
		try {
			n = remote.getThreads();
		} catch (RemoteException e) {
			// The blocks sent meanwhile report the failure.
			return;
		}
		if (n != threads) {
			threads = n;
			senders.setCorePoolSize(senders());
			if (threadsChangeListener != null)
				threadsChangeListener.run();
		}
	}

	public void compress(final Compression.Configuration<? extends Compression> conf,
		final byte[] data, final Callback callback)
	{
		senders.execute(new Runnable() {
			public void run() {
				byte[] cbs;
				try {
					cbs = remote.compress(conf, data);
				} catch (Exception e) {
					callback.error(new IOException("Block " + callback.id()
						+ " failed at " + name + ": " + e.getMessage(), e));
					return;
				}
				callback.compressed(cbs);
			}
		});
	}

	/**
	 * Drops the blocks not sent yet. The callbacks of those on their way may still come.
	 */
	public void shouldStop() {
		if (senders != null)
			senders.shutdownNow();
	}
}
