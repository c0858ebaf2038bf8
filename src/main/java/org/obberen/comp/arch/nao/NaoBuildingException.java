package org.obberen.comp.arch.nao;

/**
 * Signals an index built against its rules, such as positions going backwards or breaking a fixed
 * step.
 */
public class NaoBuildingException extends NaoException {
	public NaoBuildingException() {
		super();
	}
	public NaoBuildingException(String message) {
		super(message);
	}
	public NaoBuildingException(Throwable cause) {
		super(cause);
	}
	public NaoBuildingException(String message, Throwable cause) {
		super(message, cause);
	}
}
