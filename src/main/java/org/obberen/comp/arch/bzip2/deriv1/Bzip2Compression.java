/*
 * Provides bzip2 compression and decompression as Transforms over commons-compress streams. A
 * Configuration holds the block size; each compression keeps its own clone, and getConfiguration
 * hands out another clone, so edits to either object never reach a built compression.
 * Configuration.newInstance builds a compression from the current settings.
 */
package org.obberen.comp.arch.bzip2.deriv1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.obberen.comp.trans.Compression;
import org.obberen.comp.trans.Transform;

/**
 * Bzip2 through commons-compress. The data has no end that a reader can find before it.
 */
public class Bzip2Compression
	extends Compression
{
	public static final Bzip2Compression instance =
		new Bzip2Compression(new Configuration());

	public static Bzip2Compression getInstance() {
		return instance;
	}

	protected final Configuration conf;

	public Bzip2Compression(Configuration conf) {
		this.conf = conf.clone();
	}

	public Transform compression() {
		return new Transform() {
			public OutputStream output(OutputStream base)
				throws IOException
			{
				return new BZip2CompressorOutputStream(base, conf.getBlockSize100k());
			}
		};
	}

	public Transform decompression() {
		return new Transform() {
			public InputStream input(boolean online, InputStream base)
				throws IOException
			{
				// The online flag is not used by this decompression.
				return new BZip2CompressorInputStream(base);
			}
		};
	}

	/**
	 * A copy, so changing it leaves this compression as it is.
	 */
	public Configuration getConfiguration() {
		return conf.clone();
	}

	public static class Configuration
		implements Compression.Configuration<Bzip2Compression>, Cloneable
	{
		private static final long serialVersionUID = 1L;

		protected int blockSize = 900000;

		/**
		 * In bytes, 1..900kb (921600); bzip2 rounds it up to a multiple of 100000, at most 900000.
		 */
		public void setBlockSize(int blockSize) {
			// The upper bound is 900 * 1024 = 921600 bytes, which getBlockSize100k still maps to
			// 9.
			if (blockSize < 1 || blockSize > 900 * 1024)
				throw new IllegalArgumentException(
					"Bzip2 block size out of 1..900kb: " + blockSize);
			this.blockSize = blockSize;
		}

		protected int getBlockSize100k() {
			// Rounds up to units of 100000 bytes: 65536 gives (65536 + 99999) / 100000 = 1, and
			// 921600 gives 10, clamped to 9.
			return Math.min(9, (blockSize + 99999) / 100000);
		}

		public Bzip2Compression newInstance() {
			return new Bzip2Compression(this);
		}

		public Configuration clone() {
			try {
				return (Configuration) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
