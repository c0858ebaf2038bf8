/*
 * Incremental hash: reset, feed bytes through update, then read the result with hash. Skeleton
 * keeps the owning model and sends the whole-array update to the ranged one.
 */
package org.obberen.comp.arch.nao;

public interface Hasher {

	/* Basics */

	HasherModel getModel();

	/* Process */

	void reset();
	void update(int b);
	void update(byte[] bs);
	void update(byte[] bs, int off, int len);
	byte[] hash();

	/* Skeletons */

	public abstract static class Skeleton
		implements Hasher
	{
		protected final HasherModel model;
		public Skeleton(HasherModel model) {
			this.model = model;
		}
		public HasherModel getModel() {
			return model;
		}
		/**
		 * A null array fails here on bs.length before reaching the ranged update.
		 */
		public void update(byte[] bs) {
			update(bs, 0, bs.length);
		}
	}
}
