package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.obberen.cc.io.Streams;

/**
 * Reads the data of a nao archive, node after node, until the node that ends the nodes. A node
 * missing or cut short is an error here; SeekableNaoInputStream reads online instead.
 */
public class NaoInputStream extends InputStream {
	protected final Nao nao;
	protected final boolean online;
	protected InDataNode node;
	/**
	 * Where the next node is looked for while node is null.
	 */
	protected long dnext;
	protected long inext;
	protected boolean ended;
	/**
	 * Reads give the data from this domain position on; what comes before it is dropped.
	 */
	protected long from;

	public NaoInputStream(File file, ModelBoard models) throws IOException {
		this(file, models, false);
	}
	protected NaoInputStream(File file, ModelBoard models, boolean online)
		throws IOException
	{
		nao = new Nao(models).openRead(file);
		this.online = online;
		node = null;
		dnext = 0;
		inext = nao.getFirstNodePosition();
		ended = false;
		from = 0;
	}

	public int read() throws IOException {
		return Streams.read1(this);
	}

	/**
	 * Online, 0 means that more may come.
	 */
	public int read(byte[] bs, int off, int len) throws IOException {
		if (len == 0) return 0;
		while (true) {
			if (node == null && !nextNode()) return ended ? -1 : 0;
			long pos = node.getAbsoluteDomainPosition();
			int n = node.getInput().read(bs, off,
				pos < from ? (int) Math.min(len, from - pos) : len);
			if (n > 0 && pos < from) continue;
			if (n > 0 || n == 0 && online) return n;
			if (n == 0)
				throw new NaoFormatException("Data node at "
					+ node.getAbsoluteDomainPosition() + ":" + node.ipos
					+ " is incomplete");
			dnext = node.getNextDomainPosition();
			inext = node.getNextHeaderPosition();
			closeNode();
		}
	}

	protected boolean nextNode() throws IOException {
		// Online, the end header is read anew, since an append writes its nodes in its place.
		if (online) ended = false;
		while (!ended) {
			NodeHeader h;
			try {
				h = nao.getHeaderAt(inext);
			} catch (TransientFormatException e) {
				if (online) return false;
				throw e;
			}
			if (h == null) {
				if (online) return false;
				throw new NaoFormatException("No node at " + inext);
			}
			if (h.hasType(0)) ended = true;
			else if (h.hasType(2)) {
				node = new InDataNode(nao, dnext, inext).withHeader(h);
				return true;
			}
			else inext += h.getNodeSize();
		}
		return false;
	}

	protected void closeNode() throws IOException {
		if (node != null) {
			try {
				node.close();
			}
			finally {
				node = null;
			}
		}
	}

	public void close() throws IOException {
		try {
			closeNode();
		}
		finally {
			nao.close();
		}
	}
}
