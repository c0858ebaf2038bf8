package org.obberen.cc.lang;

/**
 * A function of one argument.
 */
public interface Function1<A, R> {
	R eval(A a);
}
