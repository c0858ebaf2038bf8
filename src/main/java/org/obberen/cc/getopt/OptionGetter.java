package org.obberen.cc.getopt;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a command line option by option. Short options may be clustered (`-kv') and take their
 * argument joined (`-S.z') or as the next word; long options take it after `=' or as the next
 * word. An optional argument is the joined text, else the next word when the option's user
 * parses it (see OptionUsage). Other words are gathered as remaining arguments, and `--' ends
 * the options. Its text is the usage table.
 */
public class OptionGetter {
	protected static final int NAMES_WIDTH = 26;
	protected static final int LINE_WIDTH = 76;

	protected final Option[] options;
	protected String[] args = new String[0];
	protected int index = 0;
	protected String cluster = null;
	protected boolean ended = false;
	protected final List<String> remaining = new ArrayList<String>();

	public OptionGetter(Option... options) {
		this.options = options.clone();
	}

	public OptionGetter reset(String... args) {
		this.args = args.clone();
		index = 0;
		cluster = null;
		ended = false;
		remaining.clear();
		return this;
	}

	/**
	 * The next option given, or null when there are no more.
	 */
	public OptionUsage next() throws OptionException {
		if (cluster != null) return shortOption();
		while (index < args.length) {
			String arg = args[index++];
			if (ended || arg.equals("-") || !arg.startsWith("-")) {
				remaining.add(arg);
			} else if (arg.equals("--")) {
				ended = true;
			} else if (arg.startsWith("--")) {
				return longOption(arg.substring(2));
			} else {
				cluster = arg.substring(1);
				return shortOption();
			}
		}
		return null;
	}

	/**
	 * The words that are not options. Words not read yet (after an error) are included.
	 */
	public List<String> getRemaining() {
		List<String> list = new ArrayList<String>(remaining);
		for (int i = index; i < args.length; i++) list.add(args[i]);
		return list;
	}

	protected OptionUsage shortOption() throws OptionException {
		String name = cluster.substring(0, 1);
		String rest = cluster.substring(1);
		cluster = null;
		Option opt = find(name);
		switch (opt.getArgument()) {
		case NONE:
			if (rest.length() > 0) cluster = rest;
			return new OptionUsage(this, opt, name, null, -1);
		case REQUIRED:
			return new OptionUsage(this, opt, name,
				rest.length() > 0 ? rest : nextWord(name), -1);
		default:
			return rest.length() > 0 ?
				new OptionUsage(this, opt, name, rest, -1) :
				new OptionUsage(this, opt, name, null, candidate());
		}
	}

	protected OptionUsage longOption(String arg) throws OptionException {
		int eq = arg.indexOf('=');
		String name = eq < 0 ? arg : arg.substring(0, eq);
		String value = eq < 0 ? null : arg.substring(eq + 1);
		Option opt = find(name);
		switch (opt.getArgument()) {
		case NONE:
			if (value != null)
				throw new OptionException("Option `--" + name + "' takes no argument");
			return new OptionUsage(this, opt, name, null, -1);
		case REQUIRED:
			return new OptionUsage(this, opt, name,
				value != null ? value : nextWord(name), -1);
		default:
			return new OptionUsage(this, opt, name, value,
				value != null ? -1 : candidate());
		}
	}

	protected Option find(String name) throws OptionException {
		for (Option opt : options)
			if (opt.equals(name)) return opt;
		throw new OptionException("Unknown option `" + Option.dashed(name) + "'");
	}

	protected String nextWord(String name) throws OptionException {
		if (index >= args.length)
			throw new OptionException("Option `" + Option.dashed(name) +
				"' requires an argument");
		return args[index++];
	}

	/**
	 * The position of the word that may be an optional argument, or -1.
	 */
	protected int candidate() {
		if (ended || index >= args.length) return -1;
		String arg = args[index];
		return arg.startsWith("-") && !arg.equals("-") ? -1 : index;
	}

	/**
	 * Takes the candidate word at position i as an argument, so it is not a remaining word.
	 */
	protected String take(int i) {
		if (index == i) index++;
		return args[i];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Option opt : options) {
			if (sb.length() > 0) sb.append('\n');
			StringBuilder names = new StringBuilder();
			for (String name : opt.getNames()) {
				if (names.length() > 0) names.append(", ");
				names.append(Option.dashed(name));
			}
			if (opt.getArgument() == Option.Argument.REQUIRED)
				names.append(' ').append(opt.getArgumentName());
			else if (opt.getArgument() == Option.Argument.OPTIONAL)
				names.append(" [").append(opt.getArgumentName()).append(']');
			sb.append(names);
			if (opt.getHelp() == null) continue;
			if (names.length() >= NAMES_WIDTH) {
				sb.append('\n');
				pad(sb, NAMES_WIDTH);
			} else {
				pad(sb, NAMES_WIDTH - names.length());
			}
			int col = NAMES_WIDTH;
			for (String word : opt.getHelp().split("\\s+")) {
				if (col > NAMES_WIDTH && col + 1 + word.length() > LINE_WIDTH) {
					sb.append('\n');
					pad(sb, NAMES_WIDTH);
					col = NAMES_WIDTH;
				}
				if (col > NAMES_WIDTH) {
					sb.append(' ');
					col++;
				}
				sb.append(word);
				col += word.length();
			}
		}
		return sb.toString();
	}

	protected static void pad(StringBuilder sb, int n) {
		for (int i = 0; i < n; i++) sb.append(' ');
	}
}
