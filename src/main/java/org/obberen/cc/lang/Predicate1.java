package org.obberen.cc.lang;

/**
 * A test on one value.
 */
public interface Predicate1<A> {
	boolean accept(A a);
}
