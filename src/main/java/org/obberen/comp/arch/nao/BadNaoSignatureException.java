/*
 * Subtype of NaoFormatException with no state of its own; its four constructors pass the optional
 * message and cause straight to the superclass.
 */
package org.obberen.comp.arch.nao;

public class BadNaoSignatureException
	extends NaoFormatException
{
	/* Constructors */
	public BadNaoSignatureException() {
		super();
	}
	public BadNaoSignatureException(String message) {
		super(message);
	}
	public BadNaoSignatureException(Throwable cause) {
		super(cause);
	}
	public BadNaoSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
