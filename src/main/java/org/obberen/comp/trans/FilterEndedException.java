package org.obberen.comp.trans;

/**
 * Input was given to a filter that has already ended.
 */
public class FilterEndedException
	extends FilterException
{
	private static final long serialVersionUID = 1L;

	public FilterEndedException() {
		super("The filter has ended");
	}
}
