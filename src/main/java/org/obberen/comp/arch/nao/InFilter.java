/*
 * Pairs a recovered input stream with the number of bytes it pulled from its base beyond the
 * filtered data. InDataNode subtracts that number to find where the stored hashes begin. NoEOS
 * always reports 0. FromAhead builds a decompressing Ahead.FilterInputStream and reports its ahead
 * bytes.
 */
package org.obberen.comp.arch.nao;

import java.io.InputStream;

import org.obberen.cc.io.Ahead;
import org.obberen.comp.trans.Compression;

public interface InFilter {

	/* Basics */

	InputStream getInput();
	/**
	 * Bytes read from the base past the end of the filtered data; InDataNode asks for this once
	 * the filtered stream has ended.
	 */
	int getRemaining();

	/* Implementations */

	public class NoEOS
		implements InFilter
	{
		protected final InputStream in;
		public NoEOS(InputStream in) {
			this.in = in;
		}

		public InputStream getInput() {
			return in;
		}
		public int getRemaining() {
			return 0;
		}
		public String toString() {
			return "InFilter.NoEOS[on: " + in + "]";
		}
	}

	public class FromAhead
		implements InFilter
	{
		protected final Ahead.FilterInputStream in;
		public static FromAhead create(
			Compression comp,
			InputStream base,
			boolean online,
			int insize)
		{
			// The online flag and insize pass straight to the decompression's filter input stream.
			return new FromAhead(
				comp.decompression().filter().inputStream(
					base, online, insize));
		}
		public FromAhead(Ahead.FilterInputStream in) {
			this.in = in;
		}

		public InputStream getInput() {
			return in;
		}
		public int getRemaining() {
			// Ahead bytes were taken from the base but belong to what follows the filtered data.
			return in.aheadBytes();
		}
		public String toString() {
			return "InFilter.FromAhead[on: " + in + "]";
		}
	}

}
