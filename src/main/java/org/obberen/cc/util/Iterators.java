package org.obberen.cc.util;

import java.util.Enumeration;
import java.util.Iterator;

import org.obberen.cc.lang.Function1;

/**
 * Iterators made from other iterators and from enumerations.
 */
public class Iterators {
	/**
	 * Gives f of each element of base, evaluated lazily as the iterator advances.
	 */
	public static <A, R> Iterator<R> map(final Function1<? super A, ? extends R> f,
		final Iterator<? extends A> base)
	{
		return new Iterator<R>() {
			public boolean hasNext() {
				return base.hasNext();
			}
			public R next() {
				return f.eval(base.next());
			}
			public void remove() {
				base.remove();
			}
		};
	}

	public static <T> Iterator<T> from(final Enumeration<? extends T> en) {
		return new Iterator<T>() {
			public boolean hasNext() {
				return en.hasMoreElements();
			}
			public T next() {
				return en.nextElement();
			}
		};
	}
}
