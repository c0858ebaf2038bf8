package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a nao archive: the data is cut in chunks, each one a data node made with the filters
 * and hashers set, listed by index nodes. Defaults: zlib, crc32, 1M chunks.
 */
public class NaoOutputStream extends OutputStream {
	public static final int[] DEFAULT_INDEX_SIZES = { 64, 64 };

	protected final Nao nao;
	protected int[] filters = { ModelBoard.ZLIB_UNWRAPPED_ID };
	protected int[] hashers = { ModelBoard.CRC32_ID };
	protected int chunkSize = 1024 * 1024;
	protected OutDataNode node;
	protected boolean closed;

	/**
	 * With append, the nodes go after those of an existing file.
	 */
	public NaoOutputStream(File file, boolean append, ModelBoard models)
		throws IOException
	{
		nao = new Nao(models);
		if (append) nao.openAppend(file);
		else nao.openWrite(file);
		nao.setIndexSizes(DEFAULT_INDEX_SIZES);
		node = null;
		closed = false;
	}

	/* Configuration, for the nodes still to come */

	public void setFilters(int[] fids) {
		filters = fids.clone();
	}
	public void setHashers(int[] hids) {
		hashers = hids.clone();
	}
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	public void setIndexSizes(int[] sizes) {
		nao.setIndexSizes(sizes);
	}

	/* Writing */

	protected void openNode() throws IOException {
		nao.indexNextDataNode();
		node = nao.appendDataNode(filters, hashers);
	}
	protected void closeNode() throws IOException {
		if (node != null) {
			node.close();
			node = null;
		}
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}
	public void write(byte[] bs, int off, int len) throws IOException {
		while (len > 0) {
			if (node == null) openNode();
			int n = (int) Math.min(len, chunkSize - node.size());
			node.write(bs, off, n);
			off += n;
			len -= n;
			if (node.size() >= chunkSize) closeNode();
		}
	}

	/**
	 * Appends a data node for ubs whose filtered bytes cbs were made elsewhere by the first
	 * filter's configuration.
	 */
	public void suppose(byte[] ubs, int uoff, int ulen,
			byte[] cbs, int coff, int clen) throws IOException {
		closeNode();
		openNode();
		node.suppose(ubs, uoff, ulen, cbs, coff, clen);
		closeNode();
	}

	/**
	 * Puts all written so far in the file, where a reader can read it while this stream stays open.
	 */
	public void flush() throws IOException {
		if (node != null) node.flush();
		nao.flushHeader();
		nao.flushIndexes();
	}

	public void close() throws IOException {
		if (closed) return;
		closed = true;
		node = null;
		nao.close();
	}
}
