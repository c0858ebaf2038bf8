/*
 * The constructor scans the public methods of a class and keeps the one-argument ones that carry
 * @Parameter, on the method itself or on a same-signature method of an interface or superclass. It
 * indexes each one under all of its names. configure splits the text at commas, looks up each
 * name, converts the value by the annotation's parser or by the setter's parameter type, and
 * invokes the setter on the target. Because of that split, a value can never contain a comma.
 */
package org.obberen.cc.strconf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.obberen.cc.lang.Parsers;

/**
 * Sets the @Parameter setters of a class (or of the interfaces it implements) from strings such
 * as "block-size=100k,ib=8k": comma-separated name=value pairs. An unknown name or a bad value
 * throws IllegalArgumentException.
 */
public class Configurator<T> {
	protected final Map<String, Method> byName = new TreeMap<String, Method>();
	protected final Map<String, Method> byFirstName = new TreeMap<String, Method>();
	protected final Map<Method, Parameter> parameters = new HashMap<Method, Parameter>();

	public Configurator(Class<T> clazz) {
		for (Method m : clazz.getMethods()) {
			Parameter p = annotation(clazz, m);
			// Annotated methods with any other number of parameters are ignored.
			if (p == null || m.getParameterTypes().length != 1) continue;
			parameters.put(m, p);
			// Keyed by first name so that help lists each parameter once, sorted by that name. A
			// name claimed by two methods maps to whichever is seen last.
			byFirstName.put(p.name()[0], m);
			for (String n : p.name()) byName.put(n, m);
		}
	}

	/**
	 * The annotation may stand on the method itself or on the method it implements.
	 */
	protected static Parameter annotation(Class<?> c, Method m) {
		if (c == null) return null;
		try {
			// A class that lacks the method ends the search with null. Otherwise interfaces are
			// searched before the superclass.
			Parameter p = c.getMethod(m.getName(), m.getParameterTypes())
				.getAnnotation(Parameter.class);
			if (p != null) return p;
		} catch (NoSuchMethodException e) {
			return null;
		}
		for (Class<?> i : c.getInterfaces()) {
			Parameter p = annotation(i, m);
			if (p != null) return p;
		}
		return annotation(c.getSuperclass(), m);
	}

	public void configure(T target, String conf) {
		for (String pair : conf.split(",")) {
			// Empty pairs, as from a trailing comma, are skipped.
			if (pair.trim().isEmpty()) continue;
			// The split is at the first `=', so the value may itself contain `='.
			int eq = pair.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException
					("Expected name=value, found `" + pair.trim() + "'");
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			Method m = byName.get(name);
			if (m == null)
				throw new IllegalArgumentException
					("Unknown parameter `" + name + "'");
			Parameter p = parameters.get(m);
			Object v;
			try {
				v = parse(p.parser(), m.getParameterTypes()[0], value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException
					("Bad value `" + value + "' for `" + name + "'", e);
			}
			try {
				m.invoke(target, v);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			} catch (InvocationTargetException e) {
				Throwable c = e.getCause();
				// Runtime exceptions from the setter are rethrown as they are, and checked ones
				// are wrapped.
				if (c instanceof RuntimeException) throw (RuntimeException) c;
				throw new IllegalArgumentException
					("Bad value `" + value + "' for `" + name + "'", c);
			}
		}
	}

	protected static Object parse(String parser, Class<?> type, String s) {
		if (parser.equals("storage")) {
			double d = Parsers.STORAGE.eval(s);
			boolean isInt = type == int.class || type == Integer.class;
			// A double setter gets the size unrounded. Otherwise it is range-checked and
			// truncated: "1.5k" gives 1536, and "3g" for an int is rejected because 3221225472
			// exceeds Integer.MAX_VALUE.
			if (type == double.class || type == Double.class) return d;
			if (d > (isInt ? Integer.MAX_VALUE : Long.MAX_VALUE))
				throw new NumberFormatException("Too large: " + s);
			return isInt ? (Object) (int) d : (Object) (long) d;
		}
		// An empty parser name means conversion by the parameter type.
		if (!parser.isEmpty())
			throw new IllegalArgumentException("Unknown parser `" + parser + "'");
		if (type == int.class || type == Integer.class) return Integer.parseInt(s);
		if (type == long.class || type == Long.class) return Long.parseLong(s);
		if (type == double.class || type == Double.class) return Double.parseDouble(s);
		if (type == boolean.class || type == Boolean.class) {
			// Only exact lowercase "true" or "false" is accepted. Anything else is an error rather
			// than false.
			if (s.equals("true") || s.equals("false")) return Boolean.valueOf(s);
			throw new NumberFormatException("Not a boolean: " + s);
		}
		// Any other parameter type gets the trimmed string as it is.
		return s;
	}

	/**
	 * One line per parameter: its names, then its help.
	 */
	public String help() {
		StringBuilder sb = new StringBuilder();
		for (Method m : byFirstName.values()) {
			Parameter p = parameters.get(m);
			// Every line starts with a newline, so the text begins with one.
			sb.append('\n').append(String.join(", ", p.name()))
				.append(": ").append(p.help());
		}
		return sb.toString();
	}
}
