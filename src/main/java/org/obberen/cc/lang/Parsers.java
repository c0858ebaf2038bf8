package org.obberen.cc.lang;

/**
 * Parsers of command-line values. A value they reject gives a NumberFormatException.
 */
public class Parsers {
	public static final Function1<String, Integer> INTEGER =
		new Function1<String, Integer>() {
			public Integer eval(String s) { return Integer.valueOf(s.trim()); }
		};

	public static final Function1<String, Double> DOUBLE =
		new Function1<String, Double>() {
			public Double eval(String s) { return Double.valueOf(s.trim()); }
		};

	/**
	 * A size in bytes: a number with an optional binary unit k, m, g or t (any case, with an
	 * optional trailing b), so 64k is 65536 and 1.5m is 1572864.
	 */
	public static final Function1<String, Double> STORAGE =
		new Function1<String, Double>() {
			public Double eval(String s) {
				String t = s.trim().toLowerCase();
				if (t.endsWith("b")) t = t.substring(0, t.length() - 1);
				double unit = 1;
				int k = t.isEmpty() ? -1 : "kmgt".indexOf(t.charAt(t.length() - 1));
				if (k >= 0) {
					unit = Math.pow(1024, k + 1);
					t = t.substring(0, t.length() - 1);
				}
				double d = Double.parseDouble(t) * unit;
				if (!(d >= 0) || Double.isInfinite(d))
					throw new NumberFormatException("Bad size `" + s + "'");
				return d;
			}
		};

	public static Function1<String, Integer> nonNegativeInt(final Function1<String, Integer> p) {
		return new Function1<String, Integer>() {
			public Integer eval(String s) {
				Integer i = p.eval(s);
				if (i < 0) throw new NumberFormatException("Negative value `" + s + "'");
				return i;
			}
		};
	}

	public static Function1<String, Double> nonNegativeDouble(final Function1<String, Double> p) {
		return new Function1<String, Double>() {
			public Double eval(String s) {
				Double d = p.eval(s);
				if (!(d >= 0)) throw new NumberFormatException("Negative value `" + s + "'");
				return d;
			}
		};
	}
}
