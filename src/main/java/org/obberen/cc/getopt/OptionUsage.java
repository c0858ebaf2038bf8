package org.obberen.cc.getopt;

import org.obberen.cc.lang.Function1;

/**
 * One use of an option on a command line: the name used and the value given, if any.
 */
public class OptionUsage {
	protected final OptionGetter getter;
	protected final Option option;
	protected final String usedName;
	protected String value;
	protected int candidate;

	/**
	 * candidate is the position of the next word, which is taken as an optional argument only
	 * when it is asked for (and, with a parser and a default, only when it parses); -1 if none.
	 */
	protected OptionUsage(OptionGetter getter, Option option, String usedName,
		String value, int candidate)
	{
		this.getter = getter;
		this.option = option;
		this.usedName = usedName;
		this.value = value;
		this.candidate = value == null ? candidate : -1;
	}

	public Option getOption() { return option; }

	/**
	 * The name as typed, without dashes.
	 */
	public String getUsedName() { return usedName; }

	/**
	 * The number of values given: 0 or 1.
	 */
	public int getArity() {
		return value != null || candidate >= 0 ? 1 : 0;
	}

	public String getValue() throws OptionException {
		if (value == null && candidate >= 0) {
			value = getter.take(candidate);
			candidate = -1;
		}
		if (value == null)
			throw new OptionException("Option `" + Option.dashed(usedName) +
				"' requires an argument");
		return value;
	}

	/**
	 * The value read by parser; a value it rejects gives an OptionException.
	 */
	public <T> T getValue(Function1<String, ? extends T> parser) throws OptionException {
		String v = getValue();
		try {
			return parser.eval(v);
		} catch (RuntimeException e) {
			throw unexpectedValue(e);
		}
	}

	/**
	 * The value read by parser, or deflt when none is given. A next word that parser rejects is
	 * left as a remaining word.
	 */
	public <T> T getValue(Function1<String, ? extends T> parser, T deflt)
		throws OptionException
	{
		if (value == null && candidate >= 0) {
			T t;
			try {
				t = parser.eval(getter.args[candidate]);
			} catch (RuntimeException e) {
				candidate = -1;
				return deflt;
			}
			getValue();
			return t;
		}
		return value == null ? deflt : getValue(parser);
	}

	public OptionException unexpectedValue() {
		return unexpectedValue(null, null);
	}
	public OptionException unexpectedValue(String message) {
		return unexpectedValue(message, null);
	}
	public OptionException unexpectedValue(Throwable cause) {
		return unexpectedValue(cause.getMessage(), cause);
	}
	public OptionException unexpectedValue(String message, Throwable cause) {
		return new OptionException("Unexpected value `" + value + "' for option `" +
			Option.dashed(usedName) + "'" + (message == null ? "" : ": " + message), cause);
	}

	public OptionException unsupportedOption() {
		return new OptionException("Unsupported option `" + Option.dashed(usedName) + "'");
	}
}
