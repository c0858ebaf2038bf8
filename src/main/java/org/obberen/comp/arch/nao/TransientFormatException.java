package org.obberen.comp.arch.nao;

/**
 * A format error that may go away when read again, as when a writer is rewriting what was read.
 */
public class TransientFormatException
	extends NaoFormatException
{
	/* Constructor */
	public TransientFormatException(String message) {
		super(message);
	}
}
