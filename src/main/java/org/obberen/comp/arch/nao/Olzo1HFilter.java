/*
 * Adds Olzo1H compression to nao data nodes. filter wraps a node's output in a compressing stream
 * built from conf. recover reads it back through InFilter.FromAhead, using the same conf and the
 * input buffer size insize. Settings reach this object through the configurator, so they must be
 * made before any node is written or read to take effect.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.cc.strconf.Configurator;
import org.obberen.cc.strconf.Parameter;
import org.obberen.comp.sch.olzo.Olzo1HCompression;
import org.obberen.comp.trans.Compression;

/**
 * Olzo1H. The data ends with an end mark, so it can be read online.
 */
public class Olzo1HFilter
	extends Model.Skeleton
	implements FilterModel
{
	public static final int DEFAULT_INPUT_BUFFER_SIZE =
		Olzo1HCompression.DEFAULT_INPUT_BUFFER_SIZE;
	private static final Configurator<Olzo1HFilter> configurator =
		new Configurator<Olzo1HFilter>(Olzo1HFilter.class);

	/**
	 * One configuration for every node. filter and recover each ask it for an instance through
	 * newInstance, rather than keeping a stream of their own.
	 */
	protected final Olzo1HCompression.Configuration conf =
		new Olzo1HCompression.Configuration();
	/**
	 * Read buffer size passed to FromAhead when a node is recovered; it starts at the
	 * compression's own default.
	 */
	protected int insize;

	public Olzo1HFilter(int id) {
		super(id, "olzo1h");
		this.insize = DEFAULT_INPUT_BUFFER_SIZE;
	}

	public boolean hasEOS() {
		return true;
	}

	public Compression.Configuration<? extends Compression> configuration() {
		return conf;
	}
	public String configurationHelp() {
		return configurator.help();
	}
	public void configure(String configuration) {
		configurator.configure(this, configuration);
	}

	@Parameter(
		name = {"input-buffer", "read-buffer", "buffer", "ib"},
		parser = "storage",
		help = ("Input buffer size; " +
			" defaults to " + DEFAULT_INPUT_BUFFER_SIZE))
	public void setInputBufferSize(int insize) {
		this.insize = insize;
	}

	public OutputStream filter(
		byte[] fields,
		long dpos, long ipos,
		OutputStream base)
		throws IOException
	{
		return conf.newInstance().compression().output(base);
	}

	public InFilter recover(
		byte[] fields,
		long dpos, long ipos,
		boolean online,
		InputStream base)
		throws IOException
	{
		// The online flag goes straight to FromAhead along with insize. hasEOS being true means
		// the data's own end mark can end the read.
		return InFilter.FromAhead.create(conf.newInstance(), base, online, insize);
	}
}
