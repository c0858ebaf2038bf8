package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.obberen.cc.io.Channels;

/**
 * The header of a node. All start with the node size (int, -1 while unknown), the type (byte),
 * two type bytes and a zero byte, and end with a CRC-32 of the header's other bytes:
 * <ul>
 * <li>type 0, end of the nodes: nothing more (12 bytes);
 * <li>type 1, index node: subtype and depth, then the domain position (long) (20 bytes, so the
 * entries start 20 bytes after the node);
 * <li>type 2, data node: the filter and hasher counts, then the unfiltered size (int, -1 while
 * unknown), the filter ids and the hasher ids (unsigned shorts).
 * </ul>
 */
public class NodeHeader {
	protected static final int PREFIX = 8;

	protected int nodesize = -1;
	protected int type = -1;
	protected int subtype;
	protected int depth;
	protected long domainPosition;
	protected int unfilteredSize = -1;
	protected int[] fids = {};
	protected int[] hids = {};

	/* Building */

	public NodeHeader asEOS() {
		type = 0;
		nodesize = getHeaderSize();
		return this;
	}
	public NodeHeader asIndex(int subtype, int depth, long dpos, int indexSize) {
		type = 1;
		this.subtype = subtype;
		this.depth = depth;
		domainPosition = dpos;
		nodesize = getHeaderSize() + indexSize;
		return this;
	}
	public NodeHeader asData(int[] fids, int[] hids) {
		type = 2;
		this.fids = fids;
		this.hids = hids;
		nodesize = -1;
		unfilteredSize = -1;
		return this;
	}
	public void setSizes(int nodesize, int unfilteredSize) {
		this.nodesize = nodesize;
		this.unfilteredSize = unfilteredSize;
	}

	/* Fields */

	public int getType() {
		return type;
	}
	public boolean hasType(int type) {
		return this.type == type;
	}
	public int getNodeSize() {
		return nodesize;
	}
	public int getHeaderSize() {
		return headerSize(type, fids.length + hids.length);
	}
	protected static int headerSize(int type, int ids) {
		switch (type) {
			case 0: return PREFIX + 4;
			case 1: return PREFIX + 8 + 4;
			case 2: return PREFIX + 4 + 2 * ids + 4;
			default: return -1;
		}
	}
	public int getSubtype() {
		return subtype;
	}
	public int getDepth() {
		return depth;
	}
	public long getDomainPosition() {
		return domainPosition;
	}
	public int getUnfilteredSize() {
		return unfilteredSize;
	}
	public int[] getFilterIds() {
		return fids;
	}
	public int[] getHasherIds() {
		return hids;
	}

	/**
	 * Sizes are -1 or fit what they hold.
	 */
	public boolean isConsistent() {
		int hs = getHeaderSize();
		switch (type) {
			case 0: return nodesize == hs;
			case 1: return nodesize >= hs && depth >= 0;
			case 2: return (nodesize == -1 || nodesize >= hs)
				&& unfilteredSize >= -1;
			default: return false;
		}
	}

	/* I/O */

	public void writeTo(FileChannel ch, long pos) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(getHeaderSize());
		bb.putInt(nodesize).put((byte) type);
		switch (type) {
			case 1:
				bb.put((byte) subtype).put((byte) depth).put((byte) 0);
				bb.putLong(domainPosition);
				break;
			case 2:
				bb.put((byte) fids.length).put((byte) hids.length).put((byte) 0);
				bb.putInt(unfilteredSize);
				for (int id : fids) bb.putShort((short) id);
				for (int id : hids) bb.putShort((short) id);
				break;
			default:
				bb.put(new byte[3]);
		}
		bb.putInt(NaoHeader.crc(bb));
		bb.flip();
		while (bb.hasRemaining()) ch.write(bb, pos + bb.position());
	}

	/**
	 * False when the header is not (yet) all in the file. A CRC mismatch throws
	 * HeaderChecksumMismatchException, an unknown type NaoFormatException.
	 */
	public boolean readFrom(FileChannel ch, long pos) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(PREFIX);
		if (Channels.readFully(ch, bb, pos) < PREFIX) return false;
		int t = bb.get(4);
		int hs = headerSize(t, (bb.get(5) & 0xFF) + (bb.get(6) & 0xFF));
		if (hs < 0)
			throw new NaoFormatException
				("Unknown node type " + t + " at " + pos);
		bb = ByteBuffer.allocate(hs);
		if (Channels.readFully(ch, bb, pos) < hs) return false;
		bb.position(hs - 4);
		int computed = NaoHeader.crc(bb);
		int stored = bb.getInt();
		if (stored != computed)
			throw new HeaderChecksumMismatchException
				("node header at " + pos, stored, computed);
		bb.position(0);
		nodesize = bb.getInt();
		type = bb.get();
		int a = bb.get() & 0xFF, b = bb.get() & 0xFF;
		bb.get();
		if (type == 1) {
			subtype = a;
			depth = b;
			domainPosition = bb.getLong();
		}
		else if (type == 2) {
			unfilteredSize = bb.getInt();
			fids = InDataNode.getModelIds(bb, a);
			hids = InDataNode.getModelIds(bb, b);
		}
		return true;
	}
}
