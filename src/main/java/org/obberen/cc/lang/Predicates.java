/*
 * Negates a predicate: each accept asks p and inverts the answer.
 */
package org.obberen.cc.lang;

public class Predicates {
	public static <A> Predicate1<A> not(final Predicate1<A> p) {
		return new Predicate1<A>() {
			public boolean accept(A a) { return !p.accept(a); }
		};
	}
}
