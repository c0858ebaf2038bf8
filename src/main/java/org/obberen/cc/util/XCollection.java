/*
 * Joins the items' string forms, putting separator between them, e.g. "a, b".
 */
package org.obberen.cc.util;

public class XCollection {
	public static String join(String separator, Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			if (sb.length() > 0) sb.append(separator);
			sb.append(o);
		}
		return sb.toString();
	}
}
