package org.obberen.cc.io;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.obberen.cc.lang.Function1;

public class Files {
	/**
	 * The extension of the last part of a path name, without its dot, or "" when it has none.
	 */
	public static String extensionName(String name) {
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		int dot = name.lastIndexOf('.');
		return dot > slash + 1 ? name.substring(dot + 1) : "";
	}

	public static Function1<String, String> changeExtensionName(String[] from, String to) {
		return changeExtensionName(Arrays.asList(from), to);
	}

	/**
	 * Gives a name whose extension, if it is one of from, is replaced by to; other names get to
	 * added. A null to removes the extension, and gives null for a name without one of from.
	 */
	public static Function1<String, String> changeExtensionName(
		final Collection<String> from, final String to)
	{
		return new Function1<String, String>() {
			public String eval(String name) {
				String ext = extensionName(name);
				if (ext.length() > 0 && from.contains(ext))
					name = name.substring(0, name.length() - ext.length() - 1);
				else if (to == null)
					return null;
				return to == null ? name : name + "." + to;
			}
		};
	}

	public static File changeExtension(Collection<String> from, String to, File file) {
		String name = changeExtensionName(from, to).eval(file.getName());
		return name == null ? null : new File(file.getParentFile(), name);
	}
}
