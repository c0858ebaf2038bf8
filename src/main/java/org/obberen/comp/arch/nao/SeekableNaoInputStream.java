package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;

import org.obberen.cc.io.Streams;

/**
 * Reads a nao archive online: while a writer has it open, reads give what was flushed, 0 while
 * more may come, and -1 once the writer has closed it. Seeks through the indexes.
 */
public class SeekableNaoInputStream extends NaoInputStream {

	public SeekableNaoInputStream(File file, ModelBoard models)
		throws IOException
	{
		super(file, models, true);
	}

	/**
	 * The original size, as the archive's header tells it.
	 */
	public long size() {
		return nao.getOriginalSize();
	}

	/**
	 * The next read gives the data from position on; past the data, reads end.
	 */
	public void seek(long position) throws IOException {
		closeNode();
		ended = false;
		InDataNode n = nao.getDataNodeWith(position);
		if (n == null) {
			dnext = 0;
			inext = nao.getFirstNodePosition();
			ended = position > 0;
			return;
		}
		long end = n.origsize == -1 ? Long.MAX_VALUE : n.getNextDomainPosition();
		if (position >= end) {
			dnext = end;
			inext = n.getNextHeaderPosition();
			ended = position > end;
			return;
		}
		node = n;
		n.skipTo(position);
		long left = position - n.getAbsoluteDomainPosition();
		if (left > 0 && Streams.skipWithReads(n.getInput(), left) < left)
			throw new NaoFormatException("Cannot seek to " + position);
	}
}
