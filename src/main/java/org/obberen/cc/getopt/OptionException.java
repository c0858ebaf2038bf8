package org.obberen.cc.getopt;

/**
 * A command line that does not fit the options. It is unchecked, so value checks can throw it
 * from anywhere.
 */
public class OptionException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public OptionException(String message) {
		super(message);
	}
	public OptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
