package org.obberen.comp.sch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stepwise coder: insert gives it input, extract takes its output, and each call may take or
 * give fewer bytes than offered.
 */
public interface Filter
{
	void reset();

	boolean needsInput();
	boolean hasOutput();

	long getBytesInserted();
	long getBytesFiltered();
	long getBytesExtracted();

	/**
	 * Makes all the input inserted so far come out, without ending the data.
	 */
	void flush();
	/**
	 * No more input will come; the output is ended as the format asks.
	 */
	void end();
	boolean ended();

	/**
	 * Inserted bytes not yet coded, which recoverInput gives back.
	 */
	int unusedInput();
	int recoverInput(byte[] bs, int off, int len);

	int insert(byte[] bs);
	int insert(byte[] bs, int off, int len);
	/**
	 * Reads once from stream; gives the count read, or -1 at its end.
	 */
	int insert(InputStream stream) throws IOException;

	int extract(byte[] bs);
	int extract(byte[] bs, int off, int len);
	int extract(OutputStream stream) throws IOException;
}
