package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;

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
	 * The next read gives the data from position on, or 0 until the writer has written it; past
	 * the data, reads end.
	 */
	public void seek(long position) throws IOException {
		closeNode();
		from = position;
		node = nao.getDataNodeWith(position);
		dnext = 0;
		inext = nao.getFirstNodePosition();
	}
}
