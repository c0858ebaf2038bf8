/*
 * Lets the archive compress and decompress data nodes with LZMA, holding either a configuration or
 * a built compressor, never both. Setters and configuration() go through conf(), which turns a
 * built compressor back into its configuration; filter and recover go through comp(), which builds
 * one and drops the configuration. A setting made after a stream was opened therefore applies to
 * the next compressor built. The size and end-mark flags are fixed at construction, and their
 * setters do nothing.
 */
package org.obberen.comp.arch.nao;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.cc.strconf.Configurator;
import org.obberen.cc.strconf.Parameter;
import org.obberen.comp.sch.lzma.LzmaProperties;
import org.obberen.comp.sch.lzma.t7z.LzmaCompression;
import org.obberen.comp.trans.Compression;

public class LzmaFilter extends Model.Skeleton
	implements FilterModel, LzmaProperties
{
	public static final int DEFAULT_INPUT_BUFFER_SIZE = 0x1000;
	private static final Configurator<LzmaFilter> configurator =
		new Configurator(LzmaFilter.class);
	protected org.obberen.comp.sch.lzma.LzmaCompression comp = null;
	protected org.obberen.comp.sch.lzma.LzmaCompression.Configuration conf =
		LzmaCompression.getInstance().getConfiguration();
	/**
	 * Bytes buffered when reading compressed input in recover, 4096 by default.
	 */
	protected int insize;
	
	public LzmaFilter(int id, boolean withSize, boolean withEOS) {
		super(id, "lzma (" + with(withSize) + " size, " + with(withEOS) + " eos)");
		conf.setWithSize(withSize);
		conf.setWithEndMark(withEOS);
		insize = DEFAULT_INPUT_BUFFER_SIZE;
	}

	/**
	 * Both accessors are synchronized so another thread never sees the swap between the two fields
	 * halfway.
	 */
	protected synchronized org.obberen.comp.sch.lzma.LzmaCompression.Configuration conf() {
		if (conf == null) {
			conf = comp.getConfiguration();
			comp = null;
		}
		return conf;
	}
	protected synchronized org.obberen.comp.sch.lzma.LzmaCompression comp() {
		if (comp == null) {
			comp = conf.newInstance();
			conf = null;
		}
		return comp;
	}

	@Override
	public Compression.Configuration<? extends Compression> configuration() {
		return conf();
	}
	@Override
	public String configurationHelp() {
		return configurator.help();
	}
	@Override
	public void configure(String configuration) {
		configurator.configure(this, configuration);
	}
		
	@Override
	public void setImplementation(String impl) {
		conf().setImplementation(impl);
	}
	@Override
	public void setAlgorithm(int algorithm) {
		conf().setAlgorithm(algorithm);
	}
	@Override
	public void setDictionarySize(long size) {
		conf().setDictionarySize(size);
	}
	@Override
	public void setFastBytes(int fb) {
		conf().setFastBytes(fb);
	}
	@Override
	public void setMatchCycles(int mc) {
		conf().setMatchCycles(mc);
	}
	@Override
	public void setLiteralContext(int lc) {
		conf().setLiteralContext(lc);
	}
	@Override
	public void setLiteralPos(int lp) {
		conf().setLiteralPos(lp);
	}
	@Override
	public void setPos(int pb) {
		conf().setPos(pb);
	}
	@Override
	public void setMatchFinder(String mf) {
		conf().setMatchFinder(mf);
	}
	@Override
	public void setMatchFinderWidth(int mfw) {
		conf().setMatchFinderWidth(mfw);
	}
	@Override
	public void setWithSize(boolean ws) {
		// Ignored; fixed by the constructor
	}
	@Override
	public void setWithEndMark(boolean wem) {
		// Ignored; fixed by the constructor
	}

	@Parameter(name={"input-buffer", "read-buffer", "buffer", "ib"},
		parser="storage",
		help="Input buffer size; " + " defaults to " + DEFAULT_INPUT_BUFFER_SIZE)
	public void setInputBufferSize(long insize) {
		// The cast keeps only the low 32 bits of the parsed size.
		this.insize = (int) insize;
	}

	@Override
	public boolean hasEOS() {
		return false;
	}

	@Override
	public OutputStream filter
		(byte[] initialState, long dpos, long ipos, OutputStream base)
		throws IOException
	{
		// The initial state and positions are ignored; each call uses the same built compressor.
		return comp().compression().output(base);
	}
	
	@Override
	public InFilter recover
		(byte[] initialState, long dpos, long ipos,
		 boolean online, InputStream base)
		throws IOException
	{
		// Only offline reading is supported, so online recovery fails at once.
		if (online)
			throw new IOException
				("Current lzma implementation cannot work online");
		// The base stream is read through a buffer of insize bytes.
		return new InFilter.NoEOS
			(comp().decompression().input(false,
										  new BufferedInputStream(base, insize)));
	}
}
