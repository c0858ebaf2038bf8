package org.obberen.comp.trans;

/**
 * A window on a filter's output: the bytes of data() from position() up to limit() are ready, and
 * shift(n) marks n of them as taken.
 */
public interface FilterBuffer {

	byte[] data();
	int position();
	int limit();
	void shift(int n);

	int remaining();

	public abstract class Skeleton
		implements FilterBuffer
	{
		public int remaining() {
			return limit() - position();
		}
	}
}
