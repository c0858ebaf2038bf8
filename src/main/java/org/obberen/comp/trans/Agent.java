package org.obberen.comp.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A coder that pulls all its input and pushes all its output in one call.
 */
public interface Agent {
	void transform(InputStream in, OutputStream out) throws IOException;
}
