package org.obberen.comp.arch.zip;

/**
 * Thrown when an entry is handed to a container it does not belong to.
 */
public class IllegalEntryException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public IllegalEntryException() {
	super("The entry does not belong to this container");
    }
}
