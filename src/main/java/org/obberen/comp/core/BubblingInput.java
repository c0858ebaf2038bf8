package org.obberen.comp.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.obberen.cc.io.Streams;

/**
 * Reads what several BubbleOutputStreams wrote to one output, and hands each bubble to the
 * BubbleInputStream of its id.
 */
public class BubblingInput {
	protected final InputStream in;
	protected final Map<Integer, BubbleInputStream> streams =
		new HashMap<Integer, BubbleInputStream>();
	protected final byte[] buffer = new byte[BubbleOutputStream.MAX_SIZE];

	public BubblingInput(InputStream in) {
		this.in = in;
	}

	/**
	 * The stream of the given id; always the same one for an id.
	 */
	public BubbleInputStream getStream(int id) {
		BubbleInputStream s = streams.get(id);
		if(s==null) {
			s = new BubbleInputStream(this, id);
			streams.put(id, s);
		}
		return s;
	}

	/**
	 * Reads bubbles, loading each into its stream, until the asking stream has data or has
	 * ended.
	 */
	protected void request(BubbleInputStream s) throws IOException {
		while(s.first==s.used && !s.ended)
			readBubble();
	}

	/**
	 * The header forms are those of BubbleOutputStream.fillHeader; a zero byte then an id is the
	 * end marker of that id.
	 */
	protected void readBubble() throws IOException {
		int b0 = readByte();
		int id, size;
		if(b0==0) {
			getStream(readByte()).endReached();
			return;
		}
		if((b0&1)!=0) {
			int block = b0 | readByte()<<8;
			id = (block>>>1) & BubbleOutputStream.MAX_SHORT_ID;
			size = (block>>>4) + 1;
		}
		else {
			id = (b0>>>1) - 1;
			size = (readByte() | readByte()<<8) + 1;
		}
		if(Streams.readFully(in, buffer, 0, size)!=size)
			throw new EOFException("Bubble of stream "+id+" cut short");
		getStream(id).load(buffer, 0, size);
	}

	protected int readByte() throws IOException {
		int b = in.read();
		if(b<0)
			throw new EOFException("Bubbling input ended before the end markers");
		return b;
	}
}
