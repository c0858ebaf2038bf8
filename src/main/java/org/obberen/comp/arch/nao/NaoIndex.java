package org.obberen.comp.arch.nao;

/**
 * Index of a nao archive, from domain (uncompressed) positions to image (file) positions.
 */
public interface NaoIndex {

	/**
	 * A node that starts at domain position domain and whose header is at image position image.
	 */
	public class Entry {
		public final long domain;
		public final long image;
		public Entry(long domain, long image) {
			this.domain = domain;
			this.image = image;
		}
	}
}
