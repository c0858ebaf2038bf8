package org.obberen.comp.arch.nao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.obberen.cc.text.PrettyPrinter;

/**
 * What a NaoTester tells of one file: its name, some facts about it, each fault found and whether
 * the file is sound, in this order.
 */
public interface NaoTestReport {
	void start(File file);
	void fact(String name, Object value);
	void fault(String fault);
	void end(boolean sound);

	/**
	 * Prints each line as it comes, those of a file indented below its name.
	 */
	public class PrettyPrinted implements NaoTestReport {
		protected final PrettyPrinter pp;

		public PrettyPrinted(PrettyPrinter pp) {
			this.pp = pp;
		}

		public void start(File file) {
			pp.print(file).println(":").indent();
		}
		public void fact(String name, Object value) {
			pp.print(name).print(": ").println(value);
		}
		public void fault(String fault) {
			pp.print("FAULT: ").println(fault);
		}
		public void end(boolean sound) {
			pp.println(sound ? "OK" : "KO").outdent().flush();
		}
	}

	/**
	 * Holds one file's report and hands it whole to the report below at its end, so that files
	 * tested on several threads do not mix their lines.
	 */
	public class Batched implements NaoTestReport {
		protected final NaoTestReport base;
		protected final List<Consumer<NaoTestReport>> held =
			new ArrayList<Consumer<NaoTestReport>>();

		public Batched(NaoTestReport base) {
			this.base = base;
		}

		public void start(File file) {
			held.add(r -> r.start(file));
		}
		public void fact(String name, Object value) {
			held.add(r -> r.fact(name, value));
		}
		public void fault(String fault) {
			held.add(r -> r.fault(fault));
		}
		public void end(boolean sound) {
			synchronized (base) {
				for (Consumer<NaoTestReport> c : held) c.accept(base);
				base.end(sound);
			}
			held.clear();
		}
	}
}
