/*
 * The identity filter for nao data nodes: writing and reading copy the bytes unchanged through the
 * static COPY transform. Because hasEOS is false, recover wraps the input in InFilter.NoEOS. The
 * nested Store class is both the compression and its own configuration.
 */
package org.obberen.comp.arch.nao;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.cc.strconf.Configurator;
import org.obberen.comp.trans.Compression;
import org.obberen.comp.trans.Transform;

/**
 * Stores the data as it is. It has no end of its own, so online it waits for the node size.
 */
public class StoreFilter
	extends Model.Skeleton
	implements FilterModel
{
	private static final Configurator<StoreFilter> configurator =
		new Configurator<StoreFilter>(StoreFilter.class);

	/* Constructor */

	public StoreFilter(int id) {
		super(id, "store");
	}

	/* FilterModel */

	public boolean hasEOS() {
		// False, since copied data carries no end mark; the node's size has to tell where it
		// stops.
		return false;
	}
	public Compression.Configuration<? extends Compression> configuration() {
		// Each call returns a new Store, though no Store holds any state of its own.
		return new Store();
	}
	public String configurationHelp() {
		return configurator.help();
	}
	public void configure(String configuration) {
		configurator.configure(this, configuration);
	}
	public OutputStream filter(
		byte[] fields,
		long dpos, long ipos,
		OutputStream base)
		throws IOException
	{
		return new Store().compression().output(base);
	}
	public InFilter recover(
		byte[] fields,
		long dpos, long ipos,
		boolean online,
		InputStream base)
		throws IOException
	{
		// The fields, positions and online flag play no part, because plain copying has nothing to
		// recover.
		return new InFilter.NoEOS(base);
	}

	/**
	 * The compression that copies, for the distributed path.
	 */
	public static class Store
		extends Compression
		implements Compression.Configuration<Store>
	{
		/**
		 * One static transform serves every Store, since copying keeps no state between streams.
		 */
		protected static final Transform COPY = new Transform() {
				public OutputStream output(OutputStream base) {
					return new FilterOutputStream(base) {
							// Overridden so each array is passed on in one call;
							// FilterOutputStream's default would write it byte by byte.
							public void write(byte[] bs, int off, int len)
								throws IOException
							{
								out.write(bs, off, len);
							}
						};
				}
				// The base stream itself is returned, unwrapped, whatever online is.
				public InputStream input(boolean online, InputStream base) {
					return base;
				}
			};
		public Transform compression() {
			return COPY;
		}
		public Transform decompression() {
			return COPY;
		}
		public Store getConfiguration() {
			return this;
		}
		/**
		 * Returns this object rather than a copy.
		 */
		public Store newInstance() {
			return this;
		}
	}
}
