package org.obberen.cc.lang;

/**
 * Amends of a number, as given on a command line: a plain number replaces it; `*n', `/n', `+n'
 * and `-n' operate on it.
 */
public class Amending {
	public static final Function1<String, Function1<Double, Double>> PARSER =
		new Function1<String, Function1<Double, Double>>() {
			public Function1<Double, Double> eval(String s) {
				String t = s.trim();
				String rest = t.isEmpty() ? "" : t.substring(1);
				switch (t.isEmpty() ? ' ' : t.charAt(0)) {
				case '*': return mul(Double.parseDouble(rest));
				case '/': return mul(1 / Double.parseDouble(rest));
				case '+': return add(Double.parseDouble(rest));
				case '-': return add(-Double.parseDouble(rest));
				default: return constant(Double.parseDouble(t));
				}
			}
		};

	public static Function1<Double, Double> mul(final double factor) {
		check(factor);
		return new Function1<Double, Double>() {
			public Double eval(Double x) { return x * factor; }
		};
	}
	public static Function1<Double, Double> add(final double term) {
		check(term);
		return new Function1<Double, Double>() {
			public Double eval(Double x) { return x + term; }
		};
	}
	public static Function1<Double, Double> constant(final double value) {
		check(value);
		return new Function1<Double, Double>() {
			public Double eval(Double x) { return value; }
		};
	}

	/**
	 * The amended value rounded to the nearest int.
	 */
	public static int round2int(Function1<Double, Double> amend, int x) {
		return (int) Math.round(amend.eval((double) x));
	}

	protected static void check(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new NumberFormatException("Not a finite number");
	}
}
