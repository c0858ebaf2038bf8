package org.obberen.comp.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.obberen.cc.lang.Function1;
import org.obberen.comp.arch.Archive1;

/**
 * Rewrites one or more source files as a target file. The data goes to a temporal file beside the
 * target, which commit() renames to the target and rollback() removes. Streams opened through
 * input() and output() are closed by either of them.
 */
public class FileRewriting {
	public static final Function1<FileRewriting, Long> SOURCE_SIZE =
		new Function1<FileRewriting, Long>() {
			public Long eval(FileRewriting rew) { return rew.sourceSize(); }
		};

	protected final List<File> sources;
	protected final File target;
	protected final Function1<String, Archive1> reader;
	protected File temporal = null;
	protected boolean committed = false;
	protected long sourceSize = -2;
	protected final List<Closeable> opened = new ArrayList<Closeable>();

	/**
	 * reader gives the archive through which a source is read, or null to read it as it is.
	 */
	public FileRewriting(List<File> sources, File target, Function1<String, Archive1> reader) {
		this.sources = Collections.unmodifiableList(new ArrayList<File>(sources));
		this.target = target;
		this.reader = reader;
	}

	public List<File> sources() { return sources; }
	public File target() { return target; }

	/**
	 * The file where the target is written before the commit; made on the first call.
	 */
	public File temporalTarget() throws IOException {
		if (temporal == null) {
			File dir = target.getAbsoluteFile().getParentFile();
			temporal = File.createTempFile("." + target.getName() + ".", ".tmp", dir);
		}
		return temporal;
	}

	protected Archive1 archive(File source) {
		return reader == null ? null : reader.eval(source.getPath());
	}

	/**
	 * The data of all the sources, one after another, each read through its archive if any.
	 */
	public InputStream input() throws IOException {
		List<InputStream> ins = new ArrayList<InputStream>();
		try {
			for (File source : sources) {
				Archive1 a = archive(source);
				ins.add(a == null ? new FileInputStream(source) : a.unarchive(source));
				opened.add(ins.get(ins.size() - 1));
			}
		} catch (IOException e) {
			closeAll();
			throw e;
		}
		InputStream in = ins.size() == 1 ? ins.get(0) :
			new SequenceInputStream(Collections.enumeration(ins));
		return in;
	}

	/**
	 * A stream that writes the temporal target.
	 */
	public OutputStream output() throws IOException {
		OutputStream out = new FileOutputStream(temporalTarget());
		opened.add(out);
		return out;
	}

	/**
	 * The size of the sources' data, or -1 when it cannot be known.
	 */
	public long sourceSize() {
		if (sourceSize == -2) {
			long size = 0;
			try {
				for (File source : sources) {
					Archive1 a = archive(source);
					size += a == null ? source.length() : a.uncompressedSize(source);
				}
			} catch (IOException e) {
				size = -1;
			}
			sourceSize = size;
		}
		return sourceSize;
	}

	/**
	 * Closes the streams and, if a temporal target was made, puts it in the target's place.
	 */
	public void commit() throws IOException {
		IOException error = closeAll();
		if (error != null) throw error;
		if (temporal != null) {
			java.nio.file.Files.move(temporal.toPath(), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			temporal = null;
			committed = true;
		}
	}

	/**
	 * Closes the streams and removes the temporal target that was not committed.
	 */
	public void rollback() throws IOException {
		closeAll();
		if (temporal != null) {
			File t = temporal;
			temporal = null;
			if (t.exists() && !t.delete())
				throw new IOException("Cannot delete `" + t + "'");
		}
	}

	/**
	 * Deletes the sources, except one that is the target itself. It does so only after a commit
	 * wrote the target, so no data is lost when nothing was written.
	 */
	public void deleteSources() throws IOException {
		if (!committed) return;
		for (File source : sources) {
			if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) continue;
			if (source.exists() && !source.delete())
				throw new IOException("Cannot delete `" + source + "'");
		}
	}

	protected IOException closeAll() {
		IOException error = null;
		for (Closeable c : opened) {
			try {
				c.close();
			} catch (IOException e) {
				if (error == null) error = e;
			}
		}
		opened.clear();
		return error;
	}
}
