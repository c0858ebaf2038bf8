/*
 * Reads one data node: it loads the header at file offset ipos, builds a decoding stream over the
 * node body, and checks the stored hashes that follow the data. ensureHeader loads the header
 * lazily. Until both the header and the data's end are known, getInput returns a
 * WaitingInputStream that retries. buildInput stacks the recovered filters over the raw file and
 * counts and hashes the decoded bytes. At end of stream, doChecking compares the hashes and sets
 * state ATEND, after which the next node's positions are known even when the header left them at
 * -1.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.obberen.cc.io.Channels;
import org.obberen.cc.io.EOSSpy;
import org.obberen.cc.io.LimitedInputStream;
import org.obberen.cc.io.RAFInputStream;
import org.obberen.cc.io.SeekableInputStream;
import org.obberen.cc.io.StreamSpy;
import org.obberen.cc.io.Streams;
import org.obberen.cc.io.WaitingInputStream;
import org.obberen.cc.lang.Structural;

public class InDataNode {

	/* Data fields */

	protected final Nao nao;
	/**
	 * dpos is where this node's decoded bytes start in the unfiltered data; ipos is the file
	 * offset of its header.
	 */
	protected final long dpos;
	protected final long ipos;
	protected boolean headerProcessed;
	/**
	 * Sizes are -1 while unknown; retryEOS may fill in nodesize later.
	 */
	protected int nodesize;
	protected int headersize;
	protected int origsize;
	protected FilterModel[] fmodels;
	protected HasherModel[] hmodels;
	protected State state;
	protected SeekableInputStream inbase;
	protected InputStream in;
	/**
	 * Kept because doChecking needs its read-ahead count to locate the stored hashes.
	 */
	protected InFilter lowerFilter; // Innermost filter; gives remaining bytes and error info
	protected StreamSpy.Counter dcounter;
	protected Hasher[] hashers;
	/**
	 * Count of stored hashes already matched, so doChecking can resume after a partial tail read
	 * without rechecking them.
	 */
	protected int hashesChecked;
	/**
	 * Set once all hashes match; getNext and getNextHeaderPosition use it when nodesize is -1.
	 */
	protected long computedNodesize;

	/**
	 * ATHEAD until buildInput completes, ONDATA while decoded data flows, ONTAIL while stored
	 * hashes are read, and ATEND once they and the node size are checked.
	 */
	protected enum State {
		ATHEAD,
		ONDATA,
		ONTAIL,
		ATEND
	}

	/* Constructor */

	public InDataNode(Nao nao, long dpos, long ipos) {
		this.nao = nao;
		this.dpos = dpos;
		this.ipos = ipos;
		this.headerProcessed = false;
		this.nodesize = -1;
		this.headersize = -1;
		this.origsize = -1;
		this.fmodels = null;
		this.hmodels = null;
		this.state = State.ATHEAD;
		this.inbase = null;
		this.in = null;
		this.lowerFilter = null;
		this.dcounter = null;
		this.hashers = null;
		this.hashesChecked = 0;
		this.computedNodesize = -1;
	}

	/* Build from other node */

	public InDataNode withHeader(NodeHeader header)
		throws NaoException
	{
		if (!header.hasType(2))
			throw new NaoException(
				"Trying to process node of type " + header.getType() +
				" as a data node");
		nodesize = header.getNodeSize();
		headersize = header.getHeaderSize();
		origsize = header.getUnfilteredSize();
		// Filter models are listed outermost first: buildInput applies the last one directly to
		// the raw bytes.
		fmodels = nao.getFilterModel(header.getFilterIds());
		hmodels = nao.getHasherModel(header.getHasherIds());
		headerProcessed = true;
		return this;
	}

	protected boolean ensureHeader()
		throws IOException
	{
		if (headerProcessed) return true;
		NodeHeader header = new NodeHeader();
		// A header that is not yet fully in the file, or is inconsistent, leaves the node unread;
		// callers then wait or return null.
		if (!header.readFrom(nao.file.getChannel(), ipos)
			|| !header.isConsistent())
			return false;
		withHeader(header);
		return true;
	}

	/* Navigation */

	public InDataNode getNext()
		throws IOException
	{
		if (!ensureHeader()) return null;
		// With both sizes from the header, the next node is found without reading the data. For
		// example, dpos 1000, origsize 500, ipos 200 and nodesize 80 give the next node at
		// 1500:280. Otherwise the next node is found only after this node's input has been read to
		// its end.
		if (nodesize != -1 && origsize != -1)
			return nao.getNodeFrom(dpos+origsize, ipos+nodesize);
		else if (hasEnded()) {
			return nao.getNodeFrom(
				dpos+dcounter.getBytesRead(), ipos+computedNodesize);
		} else
			return null;
	}

	public long getNextDomainPosition()
		throws IOException
	{
		if (ensureHeader()) {
			if (origsize != -1) return dpos+origsize;
			else if (hasEnded()) return dpos+dcounter.getBytesRead();
		}
		// Thrown both when the header is unavailable and when neither the header nor a finished
		// read gives the size.
		throw new NaoException(
			"Cannot determine next data node domain position");
	}

	public long getNextHeaderPosition()
		throws IOException
	{
		if (ensureHeader()) {
			if (nodesize != -1) return ipos+nodesize;
			else if (hasEnded()) return ipos+computedNodesize;
		}
		throw new NaoException(
			"Cannot determine next node header position");
	}

	/* Re-read checks */

	public HasherModel[] getHashers()
		throws IOException
	{
		if (!ensureHeader()) return null;
		return hmodels;
	}

	public void checkHashes(HasherModel[] hmodels) {
		throw new UnsupportedOperationException("TODO");
	}

	/* Data reading */

	protected static int[] getModelIds(ByteBuffer bb, int n) {
		int[] ms = new int[n];
		for (int i=0; i<ms.length; i++) {
			// Each id is taken as an unsigned 16-bit value, so a stored 0xFFFF yields 65535 rather
			// than -1.
			ms[i] = bb.getShort() & 0xFFFF;
		}
		return ms;
	}

	protected boolean canDetermineEOS()
		throws IOException
	{
		return hasEOS() || retryEOS();
	}

	protected boolean hasEOS() {
		// The data's end is known from the node size or from the innermost filter's own end
		// marker; with no filters, only the node size counts.
		return (nodesize != -1)
			|| (fmodels.length > 0 && fmodels[fmodels.length-1].hasEOS());
	}

	protected boolean retryEOS()
		throws IOException
	{
		// Takes the 4 bytes at ipos as the node size field, so a size written after the header was
		// first read can still be picked up. Fewer than 4 bytes, or a stored -1, means the size is
		// still unknown.
		ByteBuffer bb = ByteBuffer.allocate(4);
		int read = Channels.readFully(nao.file.getChannel(), bb, ipos);
		if (read < 4) return false;
		bb.flip();
		nodesize = bb.getInt();
		return (nodesize != -1);
	}

	public InputStream getInput()
		throws IOException
	{
		// A WaitingInputStream is only a placeholder, so each call retries building until the real
		// stream exists.
		if (in == null || in instanceof WaitingInputStream) {
			buildInput();
		}
		return in;
	}

	protected void buildInput()
		throws IOException
	{
		if (!ensureHeader()) {
			in = new WaitingInputStream () {
					protected InputStream delegate()
						throws IOException
					{
						// Returning null tells the waiting stream the header is still missing;
						// once it is present, the real stream is built through getInput.
						return ensureHeader() ? getInput() : null;
					}
				};
			return;
		}
		if (!canDetermineEOS()) {
			in = new WaitingInputStream () {
					protected InputStream delegate()
						throws IOException
					{
						return canDetermineEOS() ? getInput() : null;
					}
				};
			return;
		}
		// Base
		inbase = new RAFInputStream(
			nao.file, ipos+headersize);
		// Online means no node size is known: the raw stream stays unbounded, and the innermost
		// filter must find the data's end itself.
		boolean online = (nodesize == -1);
		InputStream last;
		if (online) {
			last = EOSSpy.Input.always(inbase, new EOSSpy.Hide());
		} else {
			// With a known node size, the raw bytes are cut to dataSize, which excludes the header
			// and the trailing hashes.
			last = new LimitedInputStream(inbase, dataSize(), true);
		}
		// Filters
		// Filters are stacked from the innermost outward, and only the innermost one receives the
		// online flag.
		if (fmodels.length > 0) {
			lowerFilter = fmodels[fmodels.length-1].recover(
				new byte[0], dpos, ipos, online, last);
			last = lowerFilter.getInput();
		}
		for (int i=fmodels.length-2; i>=0; i--) {
			last = fmodels[i].recover(
				new byte[0], dpos, ipos, false, last)
				.getInput();
		}
		// A known unfiltered size bounds the data, for filters that cannot tell their own end.
		if (origsize != -1)
			last = new LimitedInputStream(last, origsize, false);
		// Stream spies
		hashers = new Hasher[hmodels.length];
		// Slot 0 holds the decoded-byte counter. Slots 1 and up hold one hashing spy per hasher,
		// in header order, which is also the order the stored hashes are read.
		StreamSpy[] hspies = new StreamSpy[hmodels.length + 1];
		for (int i=0; i<hmodels.length; i++) {
			hashers[i] = hmodels[i].newInstance();
			hspies[i+1] = new HashingSpy(hashers[i]);
		}
		hspies[0] = dcounter = new StreamSpy.Counter();
		InputStream spied;
		if (hmodels.length == 0) {
			spied = new StreamSpy.Input(last, hspies[0]);
		} else {
			spied = new StreamSpy.InputContent(
				last, new StreamSpy.Hub(hspies));
		}
		// EOS spy
		EOSSpy hashChecker = new EOSSpy() {
				public int eos() throws IOException {
					return doChecking();
				}
				public int eos(byte[] bs, int off, int len) throws IOException {
					return doChecking();
				}
			};
		in = EOSSpy.Input.always(spied, hashChecker);
		// Done
		state = State.ONDATA;
	}
	protected int hashSize() {
		int s = 0;
		// Total bytes of stored hashes; for example, Adler plus CRC32 gives 8.
		for (HasherModel h : hmodels) s += h.hashSize();
		return s;
	}
	protected int dataSize() {
		// Meaningful only when nodesize is known; for example, nodesize 100, headersize 12 and two
		// 4-byte hashes give 80 data bytes.
		return nodesize - headersize - hashSize();
	}
	protected int doChecking()
		throws IOException
	{
		// Compute position of the stored hashes at end of filtered data
		long filteredEnd = inbase.position();
		if (state == State.ONDATA) {
			if (nodesize == -1) {
				// Online, the innermost filter may have read past the filtered data, so its
				// remaining count is subtracted to find where that data stopped.
				filteredEnd -= lowerFilter.getRemaining();
				inbase.seek(filteredEnd);
			} else {
				// The filters may stop short of the data's end, which the node size gives.
				inbase.seek(filteredEnd = dataSize());
			}
			// Moving to ONTAIL makes a retried call skip the seek above and resume reading hashes.
			state = State.ONTAIL;
		}
		if (state == State.ONTAIL) {
			while (hashesChecked < hashers.length) {
				Hasher h = hashers[hashesChecked];
				byte[] computed = h.hash();
				int declaredSize = h.getModel().hashSize();
				if (computed.length != declaredSize) throw
					new NaoException(
						"Implementation error: computed hash size ("
						+ computed.length + ") and declared hash size("
						+ declaredSize + ") differ");
				byte[] stored = new byte[declaredSize];
				int read = Streams.readFully(inbase, stored);
				if (read != declaredSize) {
					// Rewinds to the start of this hash so a later call can read it again once
					// more bytes exist.
					inbase.seek(filteredEnd);
					return 0; // Stored hash not fully available yet
				}
				if (!Structural.equals(stored, computed)) {
					inbase.seek(filteredEnd);
					throw new NaoException(
					"Stored CRC (" + Structural.toHexString(stored) +
					") and computed CRC ("+
					Structural.toHexString(computed) +
					") of data node differ." +
					"Node size: " + nodesize +
					", bytes read: " + dcounter.getBytesRead() +
					". First filter: " + lowerFilter);
				}
				filteredEnd += declaredSize;
				hashesChecked++;
			}
			// The position after the last hash, plus the header, gives the size the node actually
			// occupies.
			computedNodesize =  headersize + inbase.position();
			// A header size that disagrees with the data actually read is reported rather than
			// used for navigation.
			if (nodesize != -1 && nodesize != computedNodesize) {
				throw new NaoException(
					"Declared node size (" + nodesize +
					") for node at " + dpos + ":" + ipos +
					" and computed node size from data (" +
					computedNodesize + ") differ");
			}
			state = State.ATEND;
		}
		return -1;
	}

	public long getAbsoluteDomainPosition() {
		// Before any input is built nothing has been read, so the position is dpos itself.
		return (dcounter==null) ? dpos : dpos + dcounter.getBytesRead();
	}
	public long skipTo(long adpos)
		throws IOException
	{
		// adpos is an absolute domain position, so the count to skip is taken from where reading is.
		return getInput().skip(adpos - getAbsoluteDomainPosition());
	}
	protected boolean hasEnded() {
		return state == State.ATEND;
	}

	/* Close node */

	public void close()
		throws IOException
	{
		// Does nothing when getInput was never called.
		if (in != null) in.close();
	}
}
