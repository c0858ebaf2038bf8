/*
 * Keeps one index node of the archive: a header followed by a fixed number of slots, each pairing
 * an uncompressed (domain) position with a file (image) position, stored as deltas from the
 * previous entry or from the node's own positions. A writer makes it with create, which writes the
 * header and zero-fills the slot area, then adds entries with index, which marks the node pending
 * in Nao until flushModifications writes the new slots. A reader uses load, which sizes the arrays
 * from the header and fills them through updateEntries, and location then finds the entry covering
 * a position.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Checksum;

import org.obberen.cc.io.Channels;
import org.obberen.cc.util.Searching;
import org.obberen.crc.CRC32;

public class IndexNode extends Node {
	protected int depth;
	protected boolean wideDomain;
	protected boolean wideImage;
	/**
	 * 0 means each entry stores its own domain delta; a positive value is the one fixed delta,
	 * stored once in a leading slot; -1 means fixed but not yet known.
	 */
	protected long domainStep;
	protected boolean withCRC;
	protected Checksum crc;
	/**
	 * Entries already on file; used counts entries in memory, so slots from written to used wait
	 * for flushModifications.
	 */
	protected int written;
	protected int used;
	protected long[] domain;
	protected long[] image;

	private IndexNode(Nao nao, long dpos, long ipos) {
		super(nao, dpos, ipos);
		// Depth -1 and no entry arrays until create or load fills them; implicit keeps this state.
		depth = -1;
		wideDomain = false;
		wideImage = false;
		domainStep = 0;
		withCRC = false;
		crc = null;
		used = 0;
		written = 0;
		domain = null;
		image = null;
	}

	/**
	 * Create an implicit main index for the empty archive
	 */
	public static IndexNode implicit(Nao nao) {
		return new IndexNode(nao, 0, 0);
	}

	/**
	 * Create a new index to be appended
	 */
	public static IndexNode create(Nao nao, int depth, int entries, long dpos,
			long ipos, boolean wideDomain, long domainStep, boolean wideImage,
			boolean withCRC) throws IOException {
		IndexNode node = new IndexNode(nao, dpos, ipos);
		node.depth = depth;
		node.wideDomain = wideDomain;
		node.domainStep = domainStep;
		node.wideImage = wideImage;
		node.withCRC = withCRC;
		// Must follow the withCRC assignment, since createCRC reads that flag.
		node.createCRC();
		node.used = 0;
		node.written = 0;
		node.domain = new long[entries];
		node.image = new long[entries];
		// The whole slot area goes on file now, so the node's full size is reserved before any
		// entry arrives.
		node.flushInitial();
		return node;
	}

	public static IndexNode load(Nao nao, IndexNode parent, long ipos,
			NodeHeader header) throws IOException {
		long dpos = header.getDomainPosition();
		IndexNode node = new IndexNode(nao, dpos, ipos);
		node.depth = header.getDepth();
		node.subtype(header.getSubtype());
		node.createCRC();
		int nodesize = header.getNodeSize();
		// The 20-byte header plus the step slot when the step is fixed; with a narrow domain and
		// CRC that is 28. A node running past the file end is rejected too.
		int minsize = 20 + (node.domainStep != 0
				? positionBytes(node.wideDomain) + crcBytes(node.withCRC) : 0);
		if (nodesize < minsize || ipos + nodesize > nao.file.length())
			throw new NaoFormatException("Illegal"
					+ " index node size " + nodesize);
		// Arrays must exist before updateEntries reads into them.
		node.entriesForSize(nodesize);
		node.used = 0;
		node.written = 0;
		node.updateEntries();
		return node;
	}

	protected void createCRC() {
		crc = withCRC ? CRC32.newFastest() : null;
	}

	public int getNodeSize() {
		return 20 + indexSize();
	}

	public boolean hasSpace() {
		return used < domain.length;
	}
	public void index(Node node) throws NaoException {
		index(node.getDomainPosition(), node.getImagePosition());
	}
	public void index(long dp, long ip) throws NaoException {
		// For the first entry or a variable step, a position may equal but never go below the
		// previous one, or the node's own for the first.
		if (used == 0 || domainStep == 0) {
			long dprev = used == 0 ? dpos : domain[used - 1];
			if (dp < dprev)
				throw new NaoBuildingException("Trying to index"
						+ " the domain position " + dp
						+ " that is bellow index initial/previous position "
						+ dprev);
		}
		else if (domainStep > 0) {
			long delta = dp - domain[used - 1];
			if (domainStep != delta)
				throw new NaoBuildingException("Trying to index"
						+ " domain position " + dp + " after "
						+ domain[used - 1] + " (" + delta + ")"
						+ " in a fixed domain index with step " + domainStep);
		}
		else if (domainStep == -1) {
			// With step -1 the step is learned from the gap between the first two entries.
			if (used != 1)
				throw new NaoBuildingException("Illegal index state:"
						+ " fixed but unspecified domain step"
						+ " with more than 1 entry"
						+ " (currently " + used + ")");
			domainStep = dp - domain[used - 1];
		}
		
		long iprev = used == 0 ? ipos : image[used - 1];
		if (ip < iprev)
			throw new NaoBuildingException("Trying to index"
					+ " the image position " + ip
					+ " that is bellow index initial/previous position "
					+ iprev);

		// Capacity is not checked here; callers check hasSpace first, as Nao does.
		domain[used] = dp;
		image[used] = ip;
		used++;

		// Lets Nao.flushIndexes write this node later.
		nao.pending(this);
	}

	public int length() {
		return used;
	}

	public NaoIndex.Entry location(long dpos) throws IOException {
		int n = Searching.binarySearch(domain, 0, used, dpos);
		// A miss is read as minus the insertion point minus one, then stepped back one: domain
		// {10,20,30} and 25 give -3, then 1, the entry at 20; 5 gives -1, then -1, so null.
		if (n < 0) n = -(n + 1) - 1;
		return n < 0 || !(used > n) ? null :
			new NaoIndex.Entry(domain[n], image[n]);
	}

	public void get(int init, long[] dpos, long[] ipos, int off, int len) {
		System.arraycopy(domain, init, dpos, off, len);
		System.arraycopy(image, init, ipos, off, len);
	}

	/**
	 * Bit 3 wide image, 2 wide domain, 1 fixed step, 0 CRC; a wide image with CRC gives 9.
	 */
	protected int subtype() {
		return
			  set(3, wideImage)
			| set(2, wideDomain)
			| set(1, domainStep != 0)
			| set(0, withCRC);
	}

	protected void subtype(int st) {
		wideImage = isSet(st, 3);
		wideDomain = isSet(st, 2);
		// A fixed step stays -1 until updateEntries reads it from the step slot.
		domainStep = isSet(st, 1) ? -1 : 0;
		withCRC = isSet(st, 0);
	}

	protected static int set(int n, boolean set) {
		return set ? 1 << n : 0;
	}
	protected static boolean isSet(int x, int n) {
		return (x & (1 << n)) != 0;
	}

	protected int indexSize() {
		return indexSize(0, domain.length);
	}

	/**
	 * Byte size of entries init to end, plus the leading step slot when init is 0 and end is not,
	 * so the slot itself starts at indexSize(0, 0) = 0. For example,
	 * with narrow positions and CRC, a fixed step takes 8 bytes plus 8 per entry, and a variable
	 * step takes 12 per entry.
	 */
	protected int indexSize(int init, int end) {
		int s = 0;
		if (init == 0 && end > 0 && domainStep != 0) {
			s += positionBytes(wideDomain) + crcBytes(withCRC);
		}
		int entrysize = positionBytes(wideImage) + crcBytes(withCRC);
		if (domainStep == 0) {
			entrysize += positionBytes(wideDomain);
		}
		s += (end - init) * entrysize;
		return s;
	}

	/**
	 * Fixed step, narrow positions, CRC and node size 52: 32 data bytes less the 8-byte step slot
	 * leaves 24, at 8 per entry 3 entries; leftover bytes only raise a warning.
	 */
	protected void entriesForSize(int nodesize) {
		int crcbs = crcBytes(withCRC);
		int datasize = nodesize - 20;
		int entrysize = positionBytes(wideImage) + crcbs;
		if (domainStep == 0) {
			entrysize += positionBytes(wideDomain);
		}
		else {
			datasize -= positionBytes(wideDomain) + crcbs;
		}
		if (datasize % entrysize != 0)
			System.err.println("Warning: " + (datasize % entrysize)
					+ " bytes unusable at the end of the index area");
		int entries = datasize / entrysize;
		domain = new long[entries];
		image = new long[entries];
	}

	protected static int positionBytes(boolean wide) {
		return wide ? 8 : 4;
	}
	protected static int crcBytes(boolean has) {
		return has ? 4 : 0;
	}

	protected void flushInitial() throws IOException {
		int n = indexSize();
		NodeHeader header = new NodeHeader().asIndex(
			subtype(), depth, dpos, n);
		header.writeTo(nao.file.getChannel(), ipos);

		ByteBuffer zeros = ByteBuffer.wrap(new byte[n], 0, n);
		nao.file.getChannel().write(
			zeros, ipos + header.getHeaderSize());
	}

	public boolean flushModifications() throws IOException {
		if (written >= used) return false;
		int s = indexSize(written, used);
		ByteBuffer bb = ByteBuffer.allocate(s);
		// The step slot gets its own CRC over just the step bytes, from offset 0.
		if (written == 0 && domainStep != 0) {
			putPosition(bb, domainStep, wideDomain);
			if (withCRC) putCRC(bb, 0);
		}
		long dprev, iprev;
		// Deltas start from the node's own positions for the first entry, else from the last entry
		// already on file.
		if (written == 0) {
			dprev = dpos;
			iprev = ipos;
		}
		else {
			dprev = domain[written - 1];
			iprev = image[written - 1];
		}
		for (int i = written; i < used; i++) {
			int init = bb.position();
			if (domainStep == 0) {
				putPosition(bb, domain[i] - dprev, wideDomain);
			}
			putPosition(bb, image[i] - iprev, wideImage);
			if (withCRC) putCRC(bb, init);
			dprev = domain[i]; iprev = image[i];
		}
		bb.flip();
		// Past the header and the bytes of the entries already written, so earlier slots stay
		// untouched.
		long at = ipos + 20L + indexSize(0, written);
		nao.file.getChannel().write(bb, at);
		written = used;
		nao.written(this);
		return true;
	}

	public void updateEntries() throws IOException {
		int n = indexSize(used, domain.length);
		ByteBuffer bb = ByteBuffer.allocate(n);
		Channels.readFully(
			nao.file.getChannel(), bb,
			ipos + 20L + indexSize(0, used));
		bb.flip();

		// The step slot is in the range read only when used is 0; a CRC mismatch there leaves the
		// step at -1 and reads no entries.
		if (domainStep == -1) {
			long ds = getPosition(bb, wideDomain);
			if (withCRC && !checkCRC(bb, 0)) return;
			if (ds <= 0)
				throw new NaoFormatException("Illegal"
						+ " index domain step " + ds);
			domainStep = ds;
		}
		int i;
		for (i = used; i < domain.length; i++) {
			int init = bb.position();
			long ddelta = domainStep != 0 ? domainStep :
				getPosition(bb, wideDomain);
			long idelta = getPosition(bb, wideImage);
			// Reading stops at the first entry whose CRC does not match; without CRC every slot is
			// read.
			if (withCRC && !checkCRC(bb, init)) {
				break;
			}
			if (i == 0) {
				domain[i] = dpos + ddelta;
				image[i] = ipos + idelta;
			}
			else {
				domain[i] = domain[i - 1] + ddelta;
				image[i] = image[i - 1] + idelta;
			}
		}
		// Written moves only if it was level with used, so entries read from file count as already
		// written.
		if (written == used) written = i;
		used = i;
	}

	protected void putPosition(ByteBuffer bb, long v, boolean wide) {
		// A narrow value keeps only its low 32 bits; Nao.appendIndexNode picks wide positions when
		// a range can exceed Integer.MAX_VALUE.
		if (wide) bb.putLong(v);
		else bb.putInt((int) v);
	}

	protected long getPosition(ByteBuffer bb, boolean wide) {
		// A narrow value is read unsigned, from 0 to 4294967295.
		return wide ? bb.getLong() : bb.getInt() & 0xFFFFFFFFL;
	}

	protected void putCRC(ByteBuffer bb, int init) {
		crc.reset();
		// The CRC covers the bytes from init to the current position and is appended as 4 bytes.
		crc.update(bb.array(), init, bb.position() - init);
		bb.putInt((int) crc.getValue());
	}
	protected boolean checkCRC(ByteBuffer bb, int init) {
		crc.reset();
		crc.update(bb.array(), init, bb.position() - init);
		int compcrc = (int) crc.getValue();
		// Reading the stored CRC advances the buffer past it, ready for the next entry.
		int givencrc = bb.getInt();
		return compcrc == givencrc;
	}
}
