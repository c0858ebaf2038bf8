package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The Nao archive
 */
public class Nao {
	public final static int DEFAULT_OUT_BUFFER_SIZE = 0x1000;

	protected final ModelBoard models;
	protected final NaoHeader header;

	// Opening/closing
	protected File filename;
	/**
	 * Null exactly while the archive is closed, which checkClosed relies on.
	 */
	protected RandomAccessFile file;
	protected boolean appending;

	protected IndexNode mainIndex;
	protected long dend; // Uncompressed size
	protected long iend; // Compressed (image) size

	protected OutDataNode lastDataNode;

	protected final Set<IndexNode> pendingIndexNodes;
	protected int[] indexSizes = {};
	/**
	 * The index node being filled at each height, null before the first.
	 */
	protected IndexNode[] indexes = {};

	public Nao(ModelBoard models) {
		this.models = models;
		header = new NaoHeader();
		filename = null;
		file = null;
		appending = false;

		mainIndex = null;
		iend = 0;
		dend = 0;

		lastDataNode = null;
		pendingIndexNodes = new HashSet<IndexNode>();
	}

	public Nao openRead(File filename) throws IOException {
		checkClosed(true);
		file = new RandomAccessFile(filename, "r");
		appending = false;
		try {
			readMeta();
		} catch (IOException e) {
			// On failure the file is closed and nulled, so this Nao stays closed and can be opened
			// again.
			try {
				file.close();
			}
			finally {
				file = null;
			}
			throw e;
		}
		this.filename = filename;
		return this;
	}
	public Nao openAppend(File filename) throws IOException {
		checkClosed(true);
		file = new RandomAccessFile(filename, "rw");
		appending = true;
		try {
			readOrCreateMeta();
			// Drops everything past the last node offset, including the EOS header written by the
			// previous close, so new nodes go where that header stood.
			file.setLength(iend);
		} catch (IOException e) {
			try {
				file.close();
			}
			finally {
				file = null;
			}
			throw e;
		}
		this.filename = filename;
		return this;
	}
	public Nao openWrite(File filename) throws IOException {
		checkClosed(true);
		file = new RandomAccessFile(filename, "rw");
		appending = true;
		try {
			file.setLength(0);
			createMeta();
		} catch (IOException e) {
			try {
				file.close();
			}
			finally {
				file = null;
			}
			throw e;
		}
		this.filename = filename;
		return this;
	}

	/**
	 * Completely uncompressed size
	 */
	public long getOriginalSize() {
		return dend;
	}
	
	protected void checkClosed(boolean closedRequired) throws IOException {
		if ((file == null) != closedRequired)
			if (closedRequired)
				throw new NaoException("Already open");
			else throw new NaoException("It is closed");
	}

	protected void readOrCreateMeta() throws IOException {
		// An empty file is treated as a new archive.
		if (file.length() == 0) createMeta();
		else readMeta();
	}

	protected void createMeta() throws IOException {
		header.forVersion(1);
		header.writeTo(file.getChannel());
		mainIndex = IndexNode.implicit(this);
		// dend stays 0 for a new archive, and nodes start at the header's last node offset.
		iend = header.getLastNodeOffset();
	}

	protected void readMeta() throws IOException {
		reloadHeader();
		dend = header.getOriginalSize();
		iend = header.getLastNodeOffset();
	}

	protected void pending(IndexNode node) {
		pendingIndexNodes.add(node);
	}
	protected void written(IndexNode node) {
		pendingIndexNodes.remove(node);
	}

	public void flushHeader() throws IOException {
		header.setOriginalSize(dend);
		header.setLastNodeOffset(iend);
		header.writeTo(file.getChannel());
	}
	public void flushIndexes() throws IOException {
		Iterator<IndexNode> it = pendingIndexNodes.iterator();
		while (it.hasNext()) {
			IndexNode node = it.next();
			// The node is removed through the iterator before flushing, because flushModifications
			// calls written(). Removing from the set directly during iteration would throw
			// ConcurrentModificationException.
			it.remove();
			node.flushModifications();
		}
	}

	/**
	 * Order matters. The open data node is closed first, then the header and pending indexes are
	 * written. The EOS header is written at iend without moving iend, so the next append
	 * overwrites it. An archive opened for reading writes nothing.
	 */
	public void close() throws IOException {
		try {
			if (appending) {
				if (lastDataNode != null) {
					lastDataNode.close();
				}
				flushHeader();
				flushIndexes();
				new NodeHeader().asEOS()
					.writeTo(file.getChannel(), iend);
			}
		}
		finally {
			filename = null;
			if (file != null) {
				try {
					file.close();
				}
				finally {
					file = null;
				}
			}
		}
	}
	
	public void reloadHeader() throws IOException {
		header.readFrom(file.getChannel());
	}
	
	public long getFirstNodePosition() {
		return NaoHeader.SIZE;
	}
	public boolean readHeaderAt
		(long ipos, NodeHeader header) throws IOException
	{
		return header.readFrom(file.getChannel(), ipos);
	}
	public NodeHeader getHeaderAt(long ipos) throws IOException {
		NodeHeader h = new NodeHeader();
		// Null when the header cannot be read or is not consistent.
		return readHeaderAt(ipos, h) && h.isConsistent() ? h : null;
	}
	
	/**
	 * sizes[h] is the count of entries of the index nodes at height h: those at height 0 list data
	 * nodes, those above list the index nodes one height below.
	 */
	public void setIndexSizes(int[] sizes) {
		indexSizes = sizes.clone();
		indexes = new IndexNode[sizes.length];
	}
	/**
	 * Lays a new index node at height 0, listed in the one above, which is laid first if full.
	 */
	public void newIndex() throws IOException {
		newIndex(0);
	}
	protected void newIndex(int h) throws IOException {
		IndexNode parent = null;
		if (h + 1 < indexes.length) {
			if (indexes[h + 1] == null || !indexes[h + 1].hasSpace()) newIndex(h + 1);
			parent = indexes[h + 1];
		}
		// An entry spans at most one node below, whose size is an int, times the counts below.
		long range = Integer.MAX_VALUE;
		for (int i = 0; i < h; i++)
			range = range > Long.MAX_VALUE / indexSizes[i] ? Long.MAX_VALUE : range * indexSizes[i];
		indexes[h] = appendIndexNode(h, indexSizes[h], range);
		if (parent != null) parent.index(indexes[h]);
	}
	/**
	 * Lists the data node about to be appended; false when there is no index. The first node of
	 * an archive is found without one, so a one-node archive holds no index.
	 */
	public boolean indexNextDataNode() throws IOException {
		if (indexes.length == 0 || iend == getFirstNodePosition()) return false;
		if (indexes[0] == null || !indexes[0].hasSpace()) newIndex();
		indexes[0].index(dend, iend);
		return true;
	}
	public OutDataNode appendDataNode
		(int[] fids, int[] hids) throws IOException
	{
		// Only one data node may be open for appending. Unknown filter or hasher ids fail before
		// the node is created.
		if (lastDataNode != null)
			throw new NaoException("A data node for appending already open");
		FilterModel[] fmodels = getFilterModel(fids);
		HasherModel[] hmodels = getHasherModel(hids);
		lastDataNode = new OutDataNode
			(this, dend, iend, fmodels, hmodels);
		return lastDataNode;
	}
	protected void appendDataNodeClosed(long dataSize) throws IOException {
		if (lastDataNode == null)
			throw new NaoException("No data node for appending currently open");
		dend += dataSize;
		// The data node was written at the end of the file, so the file length is the new image
		// end.
		iend = file.length();
		lastDataNode = null;
	}
	public IndexNode appendIndexNode
		(int depth, int entries, long range) throws IOException
	{
		// One width serves both domain and image positions. Ranges above Integer.MAX_VALUE need 8
		// bytes.
		boolean wide = range > Integer.MAX_VALUE;
		IndexNode node = IndexNode.create
			(this, depth, entries, dend, iend, wide, 0, wide, true);
		// The node's whole size is reserved now, and its entries are filled in later. For example,
		// 100 narrow entries take 20 + 100 * 12 = 1220 bytes.
		iend += node.getNodeSize();
		return node;
	}
	/**
	 * The data node holding position, the last one when position is past the data, or null when
	 * there is none. An index node jumps to its last entry at or below position; other nodes are
	 * passed by their sizes. A node whose sizes are unknown yet is taken as holding position.
	 */
	public InDataNode getDataNodeWith(long position) throws IOException {
		long dpos = 0;
		long ipos = getFirstNodePosition();
		InDataNode last = null;
		while (true) {
			NodeHeader h = getHeaderAt(ipos);
			if (h == null || h.hasType(0)) return last;
			if (h.hasType(2)) {
				last = new InDataNode(this, dpos, ipos).withHeader(h);
				int usize = h.getUnfilteredSize();
				if (usize == -1 || h.getNodeSize() == -1 || position < dpos + usize)
					return last;
				dpos += usize;
				ipos += h.getNodeSize();
			}
			else {
				NaoIndex.Entry e = IndexNode.load(this, null, ipos, h)
					.location(position);
				if (e != null && e.image > ipos) {
					dpos = e.domain;
					ipos = e.image;
				}
				else ipos += h.getNodeSize();
			}
		}
	}
	public InDataNode getFirstDataNode() throws IOException {
		// note it can be null
		return getNodeFrom(0, NaoHeader.SIZE);
	}
	public InDataNode getLastDataNode() throws IOException {
		return getDataNodeWith(Long.MAX_VALUE);
	}

	protected FilterModel[] getFilterModel(int[] fids) throws NaoException {
		FilterModel[] fmodels = new FilterModel[fids.length];
		for (int i = 0; i < fids.length; i++) {
			fmodels[i] = models.getFilter(fids[i]);
			if (fmodels[i] == null)
				throw new NaoException
					("Unsupported filter `" + fids[i] + "'");
		}
		return fmodels;
	}
	protected HasherModel[] getHasherModel(int[] hids) throws NaoException {
		HasherModel[] hmodels = new HasherModel[hids.length];
		for (int i = 0; i < hids.length; i++) {
			hmodels[i] = models.getHasher(hids[i]);
			if (hmodels[i] == null)
				throw new NaoException
					("Unsupported hasher `" + hids[i] + "'");
		}
		return hmodels;
	}
	protected InDataNode getNodeFrom(long dpos, long ipos) throws IOException {
		while (true) {
			NodeHeader h = new NodeHeader();
			// Type 0 marks the end of the nodes, type 2 a data node
			if (h.readFrom(file.getChannel(), ipos)
					&& h.isConsistent()
					&& !h.hasType(0))
			{
				if (h.hasType(2)) {
					return new InDataNode(this, dpos, ipos).withHeader(h);
				}
				// Nodes that are not data nodes are skipped by their full size.
				ipos += h.getNodeSize();
			}
			else return null;
		}
	}
}
