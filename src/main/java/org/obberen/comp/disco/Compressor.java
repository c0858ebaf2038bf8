package org.obberen.comp.disco;

import org.obberen.comp.trans.Compression;

/**
 * Compresses blocks somewhere else. The result of each block comes back later through the
 * callback given with it, on a thread of the compressor.
 */
public interface Compressor {
	void compress(Compression.Configuration<? extends Compression> conf,
		byte[] data, Callback callback);

	interface Callback {
		/**
		 * Names the block in the errors reported for it.
		 */
		String id();
		void error(Throwable error);
		void compressed(byte[] data);
	}
}
