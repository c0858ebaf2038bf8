package org.obberen.cc.lang;

public class Exceptions {
	/**
	 * Sets the cause and gives the same throwable back, so it can be thrown in one expression.
	 */
	public static <T extends Throwable> T initCause(T t, Throwable cause) {
		t.initCause(cause);
		return t;
	}
}
