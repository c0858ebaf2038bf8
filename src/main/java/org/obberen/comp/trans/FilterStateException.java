package org.obberen.comp.trans;

/**
 * A filter reached a state it cannot leave, usually because of corrupt input.
 */
public class FilterStateException
	extends FilterException
{
	private static final long serialVersionUID = 1L;

	public FilterStateException(String message) {
		super(message);
	}
}
