/*
 * Filter model that turns an output stream into a bzip2-compressing one and an input stream into a
 * decompressing InFilter. Settings arrive as a string through a shared Configurator, which calls
 * the @Parameter setters. The block size goes into the compression configuration, while the input
 * buffer size is kept here for recovery. The object holds either a configuration or a built
 * compression instance and swaps lazily between them. As a result, settings changed through conf()
 * apply the next time comp() builds an instance.
 */
package org.obberen.comp.arch.nao;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.cc.strconf.Configurator;
import org.obberen.cc.strconf.Parameter;
import org.obberen.comp.arch.bzip2.deriv1.Bzip2Compression;
import org.obberen.comp.trans.Compression;

public class Bzip2Filter
	extends Model.Skeleton
	implements FilterModel
{
	/* Defaults */

	public static final int DEFAULT_BLOCK_SIZE =
		900000;
	public static final int DEFAULT_INPUT_BUFFER_SIZE =
		4096;

	/* State */
	protected Bzip2Compression comp;
	protected Bzip2Compression.Configuration conf;
	protected int insize;
	private static final Configurator<Bzip2Filter> configurator =
		new Configurator(Bzip2Filter.class);

	/* Constructor */

	public Bzip2Filter(int id) {
		super(id, "bzip2");
		this.comp = null;
		this.conf = Bzip2Compression.getInstance().getConfiguration();
		this.insize = DEFAULT_INPUT_BUFFER_SIZE;
	}

	/**
	 * Turns a held instance back into its configuration and drops the instance, so after the call
	 * only conf is set.
	 */
	protected synchronized Bzip2Compression.Configuration conf() {
		if (conf == null) {
			conf = comp.getConfiguration();
			comp = null;
		}
		return conf;
	}

	/**
	 * Builds an instance from the configuration on first need and drops the configuration. It is
	 * synchronized like conf(), so the two fields are never swapped concurrently.
	 */
	protected synchronized Bzip2Compression comp() {
		if (comp == null) {
			comp = conf.newInstance();
			conf = null;
		}
		return comp;
	}

	/* FilterModel */

	public Compression.Configuration<? extends Compression> configuration() {
		return conf();
	}
	public String configurationHelp() {
		return configurator.help();
	}
	public void configure(String configuration) {
		configurator.configure(this, configuration);
	}

	@Parameter(
		name = {"block-size", "block"},
		parser = "storage",
		help = ("Split input on blocks of this size;" +
			" should be in the range 1..900kb;" +
			" defaults to " + DEFAULT_BLOCK_SIZE))
	public void setBlockSize(int blockSize) {
		conf().setBlockSize(blockSize);
	}

	@Parameter(
		name = {"input-buffer", "read-buffer", "buffer", "ib"},
		parser = "storage",
		help = ("Input buffer size; " +
			" defaults to " + DEFAULT_INPUT_BUFFER_SIZE))
	public void setInputBufferSize(int insize) {
		this.insize = insize;
	}


	/**
	 * Reports false, so InDataNode treats a node whose innermost filter is bzip2 as bounded only
	 * when the header gives its node size.
	 */
	public boolean hasEOS() {
		return false;
	}

	public OutputStream filter(
		byte[] fields,
		long dpos, long ipos,
		OutputStream base)
		throws IOException
	{
		return comp().compression().output(base);
	}

	public InFilter recover(
		byte[] fields,
		long dpos, long ipos,
		boolean online,
		InputStream base)
		throws IOException
	{
		// Online means the node size is still unknown and the end of the data must be found from
		// the stream itself, which this filter refuses.
		if (online)
			throw new IOException(
				"Current bzip2 implementation cannot work online");
		// The base is buffered by the configured input buffer size; NoEOS reports no read-ahead
		// bytes to InDataNode.
		return new InFilter.NoEOS(
			comp().decompression().input(
				false, new BufferedInputStream(base, insize)));
	}

}
