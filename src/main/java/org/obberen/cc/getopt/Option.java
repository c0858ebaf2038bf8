package org.obberen.cc.getopt;

/**
 * A command-line option known by several names. A one-character name is used as `-x', a longer
 * one as `--name'. It takes no argument, a required one or an optional one.
 */
public class Option {
	public enum Argument { NONE, REQUIRED, OPTIONAL }

	protected final String[] names;
	protected String help = null;
	protected Argument argument = Argument.NONE;
	protected String argumentName = null;

	public Option(String... names) {
		if (names.length == 0)
			throw new IllegalArgumentException("An option needs a name");
		this.names = names.clone();
	}

	public Option withHelp(String help) {
		this.help = help;
		return this;
	}
	public Option withArgument(String name) {
		return argument(Argument.REQUIRED, name);
	}
	public Option optionalArgument(String name) {
		return argument(Argument.OPTIONAL, name);
	}
	protected Option argument(Argument argument, String name) {
		this.argument = argument;
		this.argumentName = name;
		return this;
	}

	public String[] getNames() { return names.clone(); }
	public String getHelp() { return help; }
	public Argument getArgument() { return argument; }
	public String getArgumentName() { return argumentName; }

	/**
	 * True when name is any of this option's names.
	 */
	public boolean equals(String name) {
		for (String n : names)
			if (n.equals(name)) return true;
		return false;
	}

	/**
	 * The name with its dashes, as typed on a command line.
	 */
	public static String dashed(String name) {
		return (name.length() == 1 ? "-" : "--") + name;
	}
}
