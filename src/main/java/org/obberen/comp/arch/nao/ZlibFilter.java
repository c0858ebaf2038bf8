/*
 * Adds deflate compression to nao data nodes; the wrapped flag set at construction picks zlib
 * framing or raw data. filter makes a compressing stream from conf. recover reads the data through
 * InFilter.FromAhead with the same conf and the input buffer size insize. Level and buffer
 * settings come in through the configurator, so they must be set before nodes are written or read.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.cc.strconf.Configurator;
import org.obberen.cc.strconf.Parameter;
import org.obberen.comp.sch.zlib.ZlibCompression;
import org.obberen.comp.trans.Compression;

/**
 * Deflate, with the zlib header and checksum when wrapped, raw otherwise. The data has its own
 * end, so it can be read online.
 */
public class ZlibFilter
	extends Model.Skeleton
	implements FilterModel
{
	public static final int DEFAULT_INPUT_BUFFER_SIZE =
		ZlibCompression.DEFAULT_INPUT_BUFFER_SIZE;
	private static final Configurator<ZlibFilter> configurator =
		new Configurator<ZlibFilter>(ZlibFilter.class);

	/**
	 * Final, and made once per filter from the wrapped flag; setLevel changes it in place.
	 */
	protected final ZlibCompression.Configuration conf;
	protected int insize;

	public ZlibFilter(int id, boolean wrapped) {
		// The model's name records whether wrapping is used, so the two variants print
		// differently.
		super(id, "zlib (" + with(wrapped) + " wrapping)");
		this.conf = new ZlibCompression.Configuration(wrapped);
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
		name = {"level", "l"},
		help = "Compression level, 0 (store) to 9 (best) or -1 for the default")
	public void setLevel(int level) {
		// The level is stored in conf, so it reaches only the compression instances made after
		// this call.
		conf.setLevel(level);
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
		// As on the writing side, conf is asked for a new instance through newInstance; online and
		// insize are passed to FromAhead.
		return InFilter.FromAhead.create(conf.newInstance(), base, online, insize);
	}
}
