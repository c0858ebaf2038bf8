/*
 * Makes a parser that turns host and port text, such as an option value, into a socket address.
 */
package org.obberen.cc.net;

import java.net.InetSocketAddress;

import org.obberen.cc.lang.Function1;

public class XAddress {
	/**
	 * Parses `host[:port]' (an IPv6 host goes in brackets), with defaultPort when none is given.
	 */
	public static Function1<String, InetSocketAddress> hostPort(final int defaultPort) {
		return new Function1<String, InetSocketAddress>() {
			public InetSocketAddress eval(String s) {
				String host = s.trim();
				String port = null;
				// Bracketed form: "[::1]:8080" gives host "::1" and port "8080". Any text after
				// `]' that does not begin with `:' is rejected.
				int close = host.startsWith("[") ? host.indexOf(']') : -1;
				if (close > 0) {
					if (close + 1 < host.length()) {
						if (host.charAt(close + 1) != ':')
							throw new IllegalArgumentException("Bad address `" + s + "'");
						port = host.substring(close + 2);
					}
					host = host.substring(1, close);
				} else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
					// Only a single colon splits off a port. An unbracketed text with several
					// colons, such as a bare IPv6 address, stays whole as the host.
					port = host.substring(host.indexOf(':') + 1);
					host = host.substring(0, host.indexOf(':'));
				}
				if (host.isEmpty())
					throw new IllegalArgumentException("Missing host in `" + s + "'");
				// A port that is not a number throws NumberFormatException, and InetSocketAddress
				// rejects ports outside 0 to 65535.
				return new InetSocketAddress(host,
					port == null ? defaultPort : Integer.parseInt(port));
			}
		};
	}
}
