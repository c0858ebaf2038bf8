package org.obberen.comp.arch.nao;

/**
 * A filter or hasher model, known on a board by its id.
 */
public interface Model {

	/* Basics */

	int getId();
	String getName();

	/* Skeletons */

	public abstract static class Skeleton
		implements Model
	{
		protected final int id;
		protected final String name;
		public Skeleton(int id, String name) {
			this.id = id;
			this.name = name;
		}
		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		/**
		 * "with" or "without", for names such as "lzma (with size, without eos)". Here, not in
		 * Model, because static methods of an interface are not inherited.
		 */
		public static String with(boolean b) {
			return b ? "with" : "without";
		}
		public String toString() {
			return name + "#" + id;
		}
	}
}
