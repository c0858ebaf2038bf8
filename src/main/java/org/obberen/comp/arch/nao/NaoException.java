package org.obberen.comp.arch.nao;

import java.io.IOException;

/**
 * Base of the archive's errors; being an IOException, it passes through any IO path. Cause-only
 * construction reuses the cause's message.
 */
public class NaoException extends IOException {
	public NaoException() {
		super();
	}
	public NaoException(String message) {
		super(message);
	}
	public NaoException(Throwable cause) {
		this(cause.getMessage(), cause);
	}
	public NaoException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
