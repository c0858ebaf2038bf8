package org.obberen.comp.arch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An archive format that holds a single file: it writes the file's data into an archive and reads
 * it back.
 */
public interface Archive1 {
	String getName();
	String getDescription();
	String[] getExtensions();

	OutputStream archive(File filename) throws IOException;
	long uncompressedSize(File filename) throws IOException;
	InputStream unarchive(File filename) throws IOException;

	public abstract static class Skeleton implements Archive1 {
		protected final String name;
		protected final String description;
		protected final String[] extensions;

		public Skeleton(String name, String description, String[] extensions) {
			this.name = name;
			this.description = description;
			this.extensions = extensions;
		}
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		public String[] getExtensions() {
			return extensions;
		}
	}
}
