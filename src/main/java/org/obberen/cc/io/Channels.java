package org.obberen.cc.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Channels {
	/**
	 * Reads from position until the buffer is full or the channel ends; gives the count read.
	 */
	public static int readFully(FileChannel ch, ByteBuffer bb, long position)
		throws IOException
	{
		int total = 0;
		while (bb.hasRemaining()) {
			int n = ch.read(bb, position + total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}
}
