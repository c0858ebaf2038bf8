/*
 * Signals that a file breaks the nao format; each constructor passes its message and cause on to
 * NaoException.
 */
package org.obberen.comp.arch.nao;

/**
 * The file breaks the nao format.
 */
public class NaoFormatException
	extends NaoException
{
	/* Constructors */
	public NaoFormatException() {
		super();
	}
	public NaoFormatException(String message) {
		super(message);
	}
	public NaoFormatException(Throwable cause) {
		super(cause);
	}
	public NaoFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
