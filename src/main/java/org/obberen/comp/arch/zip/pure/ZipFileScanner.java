package org.obberen.comp.arch.zip.pure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.obberen.cc.io.Channels;
import org.obberen.cc.io.Streams;
import org.obberen.comp.arch.zip.ZipMethod;

/**
 * Scanner over a file channel; unlike stream input it can seek backwards.
 */
public class ZipFileScanner extends ZipScanner {
	
	protected final File file;
	protected final FileChannel channel;
	
	public ZipFileScanner(File file) throws IOException {
		this(file, DEFAULT_INITIAL_BUFFER_SIZE);
	}
	
	public ZipFileScanner(File file, int initialBufferSize) throws IOException {
		super(initialBufferSize);
		this.file = file;
		channel = new RandomAccessFile(file, "r").getChannel();
	}

	public File getFile() {
		return file;
	}

	public long size() throws IOException {
		return channel.size();
	}

	public ZipFileScanner seek(long pos) throws IOException {

		// A target inside the loaded window only moves the position, with no I/O. Otherwise the
		// buffer is dropped and the channel is moved so that the next load starts at pos.
		if(bufStart <= pos && pos < bufStart +bbuf.limit()) {
			int off = (int)(pos -bufStart);
			bbuf.position(off);
		}
		else {
			clear();
			channel.position(pos);
			bufStart = pos;
		}
		
		return this;
	}

	/**
	 * Positional read; it neither moves the channel nor touches the scan buffer.
	 */
	public int read(ByteBuffer bb, long position) throws IOException {
		return Channels.readFully(channel, bb, position);
	}

	@Override
	protected int load() throws IOException {
		return channel.read(bbuf);
	}

	public void close() throws IOException {
		channel.close();
	}


	public boolean loadEndOfCentralDirectory(EndOfCentralDirectory eocd) throws IOException {
		final long size = size();
		
		// The record takes 22 bytes plus a trailing comment of up to 65535 bytes
		final int bound = (int)Math.min(size, EndOfCentralDirectory.MAX_SIZE);
		
		if(bound < EndOfCentralDirectory.MIN_SIZE) return false;
		
		// Avoid reading too many times (generally small comments)
		final int step = 128;
		
		// Windows grow backwards from the end: first just size-22, then up to 128 offsets further
		// back each time. Within a window offsets are tried moving forward, so one load serves
		// every seek in it.
		int init = EndOfCentralDirectory.MIN_SIZE;
		int end = init-1;
		for(;;) {
			// Scan for the signature from the end
			
			int i = init;
			for(;i>end; --i) {
				seek(size -i);
				if( eocd.loadFrom32(this) )
					return true;
			}
			
			if(init == bound) break;
			end = init;
			init = Math.min(bound, init + step);
		}
		
		return false;
	}

	public boolean loadEndOfCentralDirectory64(EndOfCentralDirectory eocd) throws IOException {
		// The 64-bit locator fills the 20 bytes just before the 32-bit record.
		long locoff = eocd.ecd32Offset -EndOfCentralDirectory.LOCATOR64_SIZE;
		if(locoff < 0)
			return false;
		
		seek(locoff);
		if(!eocd.loadFrom64Locator(this))
			return false;
		
		seek(eocd.ecd64Offset);
		return eocd.loadFrom64(this);
	}

	/**
	 * The data of the entry whose local header is at offset, inflated when deflated. The stream
	 * reads the channel at its own position, so it leaves the scanner alone.
	 */
	public InputStream getFileDataAt(long offset) throws IOException {
		seek(offset);
		LoadedZipEntry entry = LoadedZipEntry.fromLocalFileHeader(null, this);
		final long start = offset();
		final long end;
		// Deflated data ends by itself; stored data needs its size from the local header.
		if(entry.getMethod() == ZipMethod.DEFLATED)
			end = Long.MAX_VALUE;
		else if(entry.getMethod() == ZipMethod.STORED && entry.getCompressedSize() >= 0)
			end = start + entry.getCompressedSize();
		else
			throw new ZipException("Cannot read entry " + entry.getName() +
				": method " + entry.getMethod() + " without known size");
		InputStream raw = new InputStream() {
			long pos = start;

			public int read() throws IOException {
				return Streams.read1(this);
			}

			public int read(byte[] bs, int off, int len) throws IOException {
				if(pos >= end) return -1;
				int n = channel.read(ByteBuffer.wrap(bs, off, (int)Math.min(len, end -pos)), pos);
				if(n > 0) pos += n;
				return n;
			}
		};
		if(entry.getMethod() == ZipMethod.STORED)
			return raw;
		// Raw deflate data, without zlib header; the inflater's native memory goes on close.
		final Inflater inf = new Inflater(true);
		return new InflaterInputStream(raw, inf) {
			@Override
			public void close() throws IOException {
				super.close();
				inf.end();
			}
		};
	}
}
