package org.obberen.cc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that tells and sets its position.
 */
public abstract class SeekableInputStream
	extends InputStream
{
	public abstract long position() throws IOException;
	public abstract void seek(long position) throws IOException;
}
