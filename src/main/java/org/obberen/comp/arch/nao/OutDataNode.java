package org.obberen.comp.arch.nao;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes one data node at the end of the archive: its header (sizes -1 until the node is closed),
 * the data through the filters (the first filter outermost), then one stored hash per hasher.
 */
public class OutDataNode extends Node {
	protected final FilterModel[] fmodels;
	protected final Hasher[] hashers;
	protected final NodeHeader header;
	protected final ImageOutput image;
	protected OutputStream out;
	protected long size;

	public OutDataNode(Nao nao, long dpos, long ipos,
			FilterModel[] fmodels, HasherModel[] hmodels) throws IOException {
		super(nao, dpos, ipos);
		this.fmodels = fmodels;
		hashers = new Hasher[hmodels.length];
		int[] fids = new int[fmodels.length];
		int[] hids = new int[hmodels.length];
		for (int i = 0; i < fmodels.length; i++) fids[i] = fmodels[i].getId();
		for (int i = 0; i < hmodels.length; i++) {
			hids[i] = hmodels[i].getId();
			hashers[i] = hmodels[i].newInstance();
		}
		header = new NodeHeader().asData(fids, hids);
		header.writeTo(nao.file.getChannel(), ipos);
		image = new ImageOutput(ipos + header.getHeaderSize());
		out = null;
		size = 0;
	}

	/**
	 * The filters from the given one inwards, over the file.
	 */
	protected OutputStream output(int first) throws IOException {
		if (out == null) {
			out = new BufferedOutputStream(image, Nao.DEFAULT_OUT_BUFFER_SIZE);
			for (int i = fmodels.length - 1; i >= first; i--)
				out = fmodels[i].filter(new byte[0], dpos, ipos, out);
		}
		return out;
	}
	protected void hash(byte[] bs, int off, int len) {
		for (Hasher h : hashers) h.update(bs, off, len);
		size += len;
	}

	public void write(byte[] bs, int off, int len) throws IOException {
		hash(bs, off, len);
		output(0).write(bs, off, len);
	}
	/**
	 * Takes cbs as the first filter's output for ubs, made elsewhere from its configuration; it
	 * goes through the filters below the first one.
	 */
	public void suppose(byte[] ubs, int uoff, int ulen,
			byte[] cbs, int coff, int clen) throws IOException {
		hash(ubs, uoff, ulen);
		output(Math.min(1, fmodels.length)).write(cbs, coff, clen);
	}
	public void flush() throws IOException {
		if (out != null) out.flush();
	}
	public long size() {
		return size;
	}

	/**
	 * Ends the filtered data, writes the hashes, fills in the header's sizes and tells the archive.
	 */
	public void close() throws IOException {
		output(0).close();
		ByteBuffer bb = ByteBuffer.allocate(hashSize());
		for (Hasher h : hashers) bb.put(h.hash());
		image.write(bb.array(), 0, bb.position());
		header.setSizes((int) (image.position - ipos), (int) size);
		header.writeTo(nao.file.getChannel(), ipos);
		nao.appendDataNodeClosed(size);
	}
	protected int hashSize() {
		int s = 0;
		for (Hasher h : hashers) s += h.getModel().hashSize();
		return s;
	}

	/**
	 * Writes at a file position through the channel; closing leaves the file open.
	 */
	protected class ImageOutput extends OutputStream {
		protected long position;
		protected ImageOutput(long position) {
			this.position = position;
		}
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}
		public void write(byte[] bs, int off, int len) throws IOException {
			ByteBuffer bb = ByteBuffer.wrap(bs, off, len);
			while (bb.hasRemaining())
				position += nao.file.getChannel().write(bb, position);
		}
	}
}
