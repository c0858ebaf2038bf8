package org.obberen.cc.text;

import java.io.Flushable;
import java.io.IOException;

/**
 * Prints text with an indentation level that applies from the next line on. Every method gives
 * the printer back, so calls chain. Printing an object prints its text.
 */
public class PrettyPrinter {
	protected static final String INDENT = "  ";

	protected final Appendable out;
	protected int level = 0;
	protected boolean lineStart = true;

	public PrettyPrinter(Appendable out) {
		this.out = out;
	}

	public PrettyPrinter print(Object o) {
		String s = String.valueOf(o);
		try {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (lineStart && c != '\n') {
					for (int l = 0; l < level; l++) out.append(INDENT);
					lineStart = false;
				}
				out.append(c);
				if (c == '\n') lineStart = true;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return this;
	}
	public PrettyPrinter print(char c) {
		return print(String.valueOf(c));
	}
	public PrettyPrinter println(Object o) {
		return print(o).println();
	}
	public PrettyPrinter println() {
		return print('\n');
	}
	public PrettyPrinter indent() {
		level++;
		return this;
	}
	public PrettyPrinter outdent() {
		if (level > 0) level--;
		return this;
	}
	public PrettyPrinter outdentAll() {
		level = 0;
		return this;
	}
	public PrettyPrinter flush() {
		if (out instanceof Flushable) {
			try {
				((Flushable) out).flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return this;
	}
}
