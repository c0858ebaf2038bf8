package org.obberen.comp.trans;

import java.io.Serializable;

/**
 * A coding scheme with its settings. Its configuration can be sent to another machine and turned
 * back into an equal compression there.
 */
public abstract class Compression {

	public abstract Transform compression();

	public abstract Transform decompression();

	public abstract Configuration<? extends Compression> getConfiguration();

	public interface Configuration<C extends Compression>
		extends Serializable
	{
		C newInstance();
	}
}
