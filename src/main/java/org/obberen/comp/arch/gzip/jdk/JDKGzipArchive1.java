/*
 * Reads and writes single-file gzip archives through java.util.zip over buffered file streams, and
 * reads the uncompressed size from the gzip trailer without inflating anything.
 */
package org.obberen.comp.arch.gzip.jdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.obberen.comp.arch.Archive1;

/**
 * Gzip files through java.util.zip.
 */
public class JDKGzipArchive1 extends Archive1.Skeleton {
	public JDKGzipArchive1() {
		super("gzip", "Gzip through the JDK", new String[] { "gz" });
	}

	@Override
	public OutputStream archive(File filename) throws IOException {
		return new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
	}

	/**
	 * The size that the last member's trailer records (modulo 2^32, as gzip keeps it).
	 */
	@Override
	public long uncompressedSize(File filename) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filename, "r");
		try {
			// 18 bytes is the 10-byte gzip header plus the 8-byte trailer, the least a gzip file
			// holds.
			if (raf.length() < 18)
				throw new IOException("Not a gzip file: `" + filename + "'");
			raf.seek(raf.length() - 4);
			long size = 0;
			// The file's last four bytes hold the size, least significant byte first.
			for (int i = 0; i < 4; i++) size |= (long) raf.read() << (8 * i);
			return size;
		} finally {
			raf.close();
		}
	}

	@Override
	public InputStream unarchive(File filename) throws IOException {
		InputStream in = new FileInputStream(filename);
		try {
			return new GZIPInputStream(new BufferedInputStream(in));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
}
