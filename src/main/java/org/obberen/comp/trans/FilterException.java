package org.obberen.comp.trans;

import java.io.IOException;

/**
 * A filter was used in a way or fed data that it cannot handle.
 */
public class FilterException
	extends IOException
{
	private static final long serialVersionUID = 1L;

	public FilterException() {
	}
	public FilterException(String message) {
		super(message);
	}
}
