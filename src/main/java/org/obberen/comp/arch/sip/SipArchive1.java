package org.obberen.comp.arch.sip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.obberen.cc.io.Files;
import org.obberen.comp.arch.Archive1;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipOutputStream;
import org.obberen.comp.arch.zip.jdk.JDKZipImplementation;
import org.obberen.comp.arch.zip.pure.PureZipImplementation;

/**
 * A .sip file is a zip archive that holds a single entry, the archived file. It is read with the
 * pure zip implementation and written with the JDK one.
 */
public class SipArchive1 extends Archive1.Skeleton {
	public SipArchive1() {
		super("sip", "Zip archive of a single file", new String[] { "sip" });
	}

	/**
	 * The entry is named as the archive without its .sip extension.
	 */
	@Override
	public OutputStream archive(File filename) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
		try {
			ZipOutputStream zout = JDKZipImplementation.getInstance().openOutputStream(out);
			String name = Files.changeExtensionName(getExtensions(), null).eval(filename.getName());
			zout.putNextEntry(zout.build(name == null ? filename.getName() : name));
			return zout;
		} catch (IOException e) {
			out.close();
			throw e;
		}
	}

	@Override
	public long uncompressedSize(File filename) throws IOException {
		ZipFile zip = PureZipImplementation.getInstance().openFile(filename, "r");
		try {
			return entry(zip).getSize();
		} finally {
			zip.close();
		}
	}

	/**
	 * The entry's data; closing it closes the archive.
	 */
	@Override
	public InputStream unarchive(File filename) throws IOException {
		final ZipFile zip = PureZipImplementation.getInstance().openFile(filename, "r");
		try {
			return new FilterInputStream(zip.getInputStream(entry(zip))) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						zip.close();
					}
				}
			};
		} catch (IOException e) {
			zip.close();
			throw e;
		}
	}

	protected ZipEntry entry(ZipFile zip) throws IOException {
		Iterator<ZipEntry> it = zip.entries();
		ZipEntry entry = it.hasNext() ? it.next() : null;
		if (entry == null || it.hasNext())
			throw new IOException("`" + zip.getName() + "' does not hold a single entry");
		return entry;
	}
}
