package org.obberen.comp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obberen.cc.lang.Function1;
import org.obberen.cc.lang.Predicate1;
import org.obberen.comp.arch.Archive1;

/**
 * The source files that the command line names, and the target each one is rewritten to. A named
 * file is taken as it is; a named directory is walked when recursive, taking the files that the
 * root's filter accepts. A named file that is missing (or has no target name) is looked for under
 * its alternative names. Sources with the same target make one FileRewriting, in modification
 * time order. The naming settings must be given before the roots are added.
 */
public class FileSet {
	protected boolean recursive = false;
	protected File targetRoot = null;
	protected Function1<String, String> targetName = null;
	protected final List<Function1<String, String>> alternatives =
		new ArrayList<Function1<String, String>>();
	protected final List<Function1<String, Archive1>> readers =
		new ArrayList<Function1<String, Archive1>>();
	protected final Map<File, List<File>> byTarget = new LinkedHashMap<File, List<File>>();

	public FileSet recursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}
	/**
	 * Targets go to this directory, and files found by walking a directory go to the same
	 * subdirectory under it. By default a target goes beside its source.
	 */
	public FileSet targetRoot(File dir) {
		this.targetRoot = dir;
		return this;
	}
	/**
	 * Gives the target's file name from the source's; null when the source has none.
	 */
	public FileSet targetName(Function1<String, String> targetName) {
		this.targetName = targetName;
		return this;
	}
	public FileSet addAlternative(Function1<String, String> alternative) {
		alternatives.add(alternative);
		return this;
	}
	/**
	 * A reader gives the archive through which a source is read, or null; the first that gives
	 * one is used.
	 */
	public FileSet addReader(Function1<String, Archive1> reader) {
		readers.add(reader);
		return this;
	}

	public void addSourceRoot(String name, Predicate1<String> filter) {
		File file = new File(name);
		if (file.isDirectory()) {
			if (recursive)
				walk(file, "", filter);
			else
				unexpectedDirectory(file);
			return;
		}
		if (file.isFile() && add(file, ""))
			return;
		for (Function1<String, String> alternative : alternatives) {
			String alt = alternative.eval(name);
			if (alt != null && new File(alt).isFile() && add(new File(alt), ""))
				return;
		}
		if (file.exists())
			unexpectedFile(file);
		else
			cannotFindFile(file);
	}

	protected void walk(File dir, String relative, Predicate1<String> filter) {
		String[] names = dir.list();
		if (names == null) return;
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(dir, name);
			if (file.isDirectory()) {
				walk(file, relative + name + File.separator, filter);
			} else if (filter.accept(file.getPath())) {
				if (!add(file, relative)) unexpectedFile(file);
			}
		}
	}

	protected boolean add(File source, String relative) {
		String name = targetName.eval(source.getName());
		if (name == null) return false;
		File dir = targetRoot == null ? source.getParentFile() :
			relative.isEmpty() ? targetRoot : new File(targetRoot, relative);
		File target = new File(dir, name);
		List<File> sources = byTarget.get(target);
		if (sources == null) byTarget.put(target, sources = new ArrayList<File>());
		if (!sources.contains(source)) sources.add(source);
		return true;
	}

	public List<FileRewriting> contents() {
		Function1<String, Archive1> reader = new Function1<String, Archive1>() {
			public Archive1 eval(String name) {
				for (Function1<String, Archive1> r : readers) {
					Archive1 a = r.eval(name);
					if (a != null) return a;
				}
				return null;
			}
		};
		List<FileRewriting> list = new ArrayList<FileRewriting>();
		for (Map.Entry<File, List<File>> e : byTarget.entrySet()) {
			List<File> sources = new ArrayList<File>(e.getValue());
			Collections.sort(sources, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			list.add(new FileRewriting(sources, e.getKey(), reader));
		}
		return list;
	}

	protected void unexpectedDirectory(File dir) { }
	protected void unexpectedFile(File file) { }
	protected void cannotFindFile(File file) { }
}
