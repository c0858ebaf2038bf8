/*
 * Builds comparators for natural order, reversed order and order by a derived key; each one is a
 * new anonymous comparator that keeps its arguments and calls them on every comparison.
 */
package org.obberen.cc.util;

import java.util.Comparator;

import org.obberen.cc.lang.Function1;

public class Comparators {
	/**
	 * The natural order.
	 */
	public static <T extends Comparable<? super T>> Comparator<T> comparable() {
		return new Comparator<T>() {
			public int compare(T a, T b) { return a.compareTo(b); }
		};
	}

	/**
	 * Swaps the arguments, so where c gives -1 for (1, 2) the result gives 1.
	 */
	public static <T> Comparator<T> reverse(final Comparator<T> c) {
		return new Comparator<T>() {
			public int compare(T a, T b) { return c.compare(b, a); }
		};
	}

	/**
	 * Compares values by the keys that key gives them.
	 */
	public static <T, K> Comparator<T> by(final Comparator<? super K> c,
		final Function1<? super T, ? extends K> key)
	{
		return new Comparator<T>() {
			// Each comparison evaluates key twice, once per argument, with no caching.
			public int compare(T a, T b) { return c.compare(key.eval(a), key.eval(b)); }
		};
	}
}
