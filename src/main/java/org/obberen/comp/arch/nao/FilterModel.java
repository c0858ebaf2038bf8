/*
 * Contract for one filter stage of a node. filter wraps an output stream for writing, recover
 * wraps an input stream into an InFilter for reading, and configure and configurationHelp handle
 * string settings. InDataNode calls recover with an empty fields array and the node's two
 * positions.
 */
package org.obberen.comp.arch.nao;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.trans.Compression;

public interface FilterModel
	extends Model
{
	/* Methods */

	boolean hasEOS();

	Compression.Configuration<? extends Compression> configuration();

	public String configurationHelp();

	public void configure(String configuration);

	OutputStream filter(
		byte[] fields,
		long dpos, long ipos,
		OutputStream base)
		throws IOException;

	InFilter recover(
		byte[] fields,
		long dpos, long ipos,
		boolean online,
		InputStream base)
		throws IOException;

}
