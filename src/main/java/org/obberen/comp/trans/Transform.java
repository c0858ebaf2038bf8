package org.obberen.comp.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.obberen.cc.io.Ahead;

/**
 * One direction of a compression. Each way of running it that a subclass does not give throws
 * UnsupportedOperationException.
 */
public abstract class Transform {

	/**
	 * Data written to the returned stream is coded onto base. Closing it ends the coded data and
	 * closes base.
	 */
	public OutputStream output(OutputStream base)
		throws IOException
	{
		throw unsupported("output");
	}

	/**
	 * Reading the returned stream gives the coded data of base. online tells that base may
	 * return 0 before its end, meaning that more may come later.
	 */
	public InputStream input(boolean online, InputStream base)
		throws IOException
	{
		throw unsupported("input");
	}

	public Filter filter() {
		throw unsupported("filter");
	}

	protected UnsupportedOperationException unsupported(String what) {
		return new UnsupportedOperationException(
			getClass().getName() + " gives no " + what);
	}

	public interface Filter {
		/**
		 * Like input, but the stream also tells how many bytes it read past its data; it reads
		 * base insize bytes at a time.
		 */
		Ahead.FilterInputStream inputStream(
			InputStream base, boolean online, int insize);
	}

	/**
	 * Decodes through a new OutBufferedFilter for each stream; input reads the base insize bytes
	 * at a time.
	 */
	public static abstract class Buffered
		extends Transform
		implements Filter
	{
		protected final int insize;

		protected Buffered(int insize) {
			this.insize = insize;
		}

		protected abstract OutBufferedFilter newFilter();

		@Override
		public InputStream input(boolean online, InputStream base) {
			return inputStream(base, online, insize);
		}
		@Override
		public Filter filter() {
			return this;
		}
		public Ahead.FilterInputStream inputStream(
			InputStream base, boolean online, int insize)
		{
			return new OutBufferedFilter.Input(newFilter(), base, online, insize);
		}
	}

	/**
	 * Runs an Agent, which pulls all its input and pushes all its output, in a thread of its own
	 * joined to the caller by a pipe of bufferSize() bytes. The agent's failure is thrown to the
	 * caller. It cannot work online.
	 */
	public static abstract class Adapted
		extends Transform
	{
		/** The agent runs in its own thread, joined by a pipe. */
		public static final int PIPED = 1;
		public static final int DEFAULT_BUFFER_SIZE = 0x10000;

		/**
		 * The set of ways in which the agent may be run; only PIPED is offered.
		 */
		public abstract int preferredMethods();

		protected int bufferSize() {
			return DEFAULT_BUFFER_SIZE;
		}

		public abstract Agent agent();

		@Override
		public OutputStream output(final OutputStream base)
			throws IOException
		{
			checkMethods();
			final PipedInputStream pin = new PipedInputStream(bufferSize());
			final Runner runner = new Runner(agent(), pin, base, pin);
			PipedOutputStream pout = new PipedOutputStream(pin) {
					private boolean closed = false;
					@Override
					public void write(int b) throws IOException {
						try {
							super.write(b);
						} catch (IOException e) {
							throw runner.failure(e);
						}
					}
					@Override
					public void write(byte[] bs, int off, int len)
						throws IOException
					{
						try {
							super.write(bs, off, len);
						} catch (IOException e) {
							throw runner.failure(e);
						}
					}
					@Override
					public void close() throws IOException {
						if (closed)
							return;
						closed = true;
						try {
							super.close();
							runner.finish();
						} finally {
							base.close();
						}
					}
				};
			runner.start();
			return pout;
		}

		@Override
		public InputStream input(boolean online, final InputStream base)
			throws IOException
		{
			checkMethods();
			if (online)
				throw new IOException(
					getClass().getName() + " cannot work online");
			final PipedOutputStream pout = new PipedOutputStream();
			final Runner runner = new Runner(agent(), base, pout, pout);
			PipedInputStream pin = new PipedInputStream(pout, bufferSize()) {
					@Override
					public int read() throws IOException {
						try {
							int r = super.read();
							if (r < 0)
								runner.finish();
							return r;
						} catch (IOException e) {
							throw runner.failure(e);
						}
					}
					@Override
					public int read(byte[] bs, int off, int len)
						throws IOException
					{
						try {
							int r = super.read(bs, off, len);
							if (r < 0)
								runner.finish();
							return r;
						} catch (IOException e) {
							throw runner.failure(e);
						}
					}
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							base.close();
						}
					}
				};
			runner.start();
			return pin;
		}

		protected void checkMethods() {
			if ((preferredMethods() & PIPED) == 0)
				throw unsupported("way to run its agent");
		}

		/**
		 * The agent's thread; closes the pipe end it holds when done, so that the other side
		 * never waits on a dead thread.
		 */
		protected static class Runner
			extends Thread
		{
			protected final Agent agent;
			protected final InputStream in;
			protected final OutputStream out;
			protected final java.io.Closeable pipe;
			protected volatile Throwable failure;

			protected Runner(
				Agent agent, InputStream in, OutputStream out, java.io.Closeable pipe)
			{
				super("Transform.Adapted agent");
				setDaemon(true);
				this.agent = agent;
				this.in = in;
				this.out = out;
				this.pipe = pipe;
			}

			public void run() {
				try {
					agent.transform(in, out);
					out.flush();
				} catch (Throwable t) {
					failure = t;
				} finally {
					try {
						pipe.close();
					} catch (IOException e) {
						if (failure == null)
							failure = e;
					}
					// A writer blocked on a full pipe would otherwise notice the close only at
					// its next timed check.
					synchronized (pipe) {
						pipe.notifyAll();
					}
				}
			}

			/**
			 * Waits for the agent and throws its failure, if any.
			 */
			protected void finish() throws IOException {
				try {
					join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new java.io.InterruptedIOException();
				}
				if (failure instanceof IOException)
					throw (IOException) failure;
				if (failure != null)
					throw new IOException(failure.toString(), failure);
			}

			/**
			 * The error to give for a broken pipe: the agent's own failure when it has one.
			 */
			protected IOException failure(IOException e) throws IOException {
				finish();
				return e;
			}
		}
	}
}
