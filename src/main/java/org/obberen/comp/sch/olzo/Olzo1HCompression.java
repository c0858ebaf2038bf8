package org.obberen.comp.sch.olzo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.obberen.comp.sch.Filter;
import org.obberen.comp.trans.Compression;
import org.obberen.comp.trans.OutBufferedFilter;
import org.obberen.comp.trans.Transform;

/**
 * Olzo1H through Olzo1HCompressor and Olzo1HDecompressor. The data ends with the end mark, so a
 * reader finds its end by itself.
 */
public class Olzo1HCompression
	extends Compression
{
	public final static int DEFAULT_INPUT_BUFFER_SIZE = 4096;

	public Transform compression()
	{
		return new Transform()
		{
			public OutputStream output(OutputStream base)
			{
				return new FilterOutput(new Olzo1HCompressor(), base);
			}
		};
	}

	public Transform decompression()
	{
		return new Transform.Buffered(DEFAULT_INPUT_BUFFER_SIZE)
		{
			protected OutBufferedFilter newFilter()
			{
				return new Olzo1HDecompressor();
			}
		};
	}

	public Configuration getConfiguration()
	{
		return new Configuration();
	}

	/**
	 * Olzo1H has no settings.
	 */
	public static class Configuration
		implements Compression.Configuration<Olzo1HCompression>
	{
		private static final long serialVersionUID = 1L;

		public Olzo1HCompression newInstance()
		{
			return new Olzo1HCompression();
		}
	}

	/**
	 * Codes what is written through a Filter. flush() makes all written data decodable; close()
	 * writes the end and closes base.
	 */
	public static class FilterOutput
		extends FilterOutputStream
	{
		protected final Filter filter;
		protected boolean closed;

		public FilterOutput(Filter filter, OutputStream base)
		{
			super(base);
			this.filter = filter;
		}

		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] bs, int off, int len) throws IOException
		{
			while (len > 0) {
				int n = filter.insert(bs, off, len);
				off += n;
				len -= n;
				drain();
			}
		}

		protected void drain() throws IOException
		{
			while (filter.hasOutput())
				filter.extract(out);
		}

		@Override
		public void flush() throws IOException
		{
			filter.flush();
			drain();
			out.flush();
		}

		@Override
		public void close() throws IOException
		{
			if (closed)
				return;
			closed = true;
			try {
				filter.end();
				while (!filter.ended())
					filter.extract(out);
			} finally {
				out.close();
			}
		}
	}
}
