/*
 * Exposes the nao format through Archive1: archiving returns a NaoOutputStream, unarchiving a
 * NaoInputStream, and both share one model board, by default the forNao one.
 */
package org.obberen.comp.arch.nao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.obberen.comp.arch.Archive1;

public class NaoArchive1 extends Archive1.Skeleton {
	protected final ModelBoard models;
	public NaoArchive1() {
		this(new ModelBoard.OnMap().forNao());
	}
	public NaoArchive1(ModelBoard models) {
		super("nao", "Nao pure Java implementation", new String[]{"nao"});
		this.models = models;
	}
	@Override
	public OutputStream archive(File filename) throws IOException {
		return new NaoOutputStream(filename, false, models);
	}
	@Override
	public long uncompressedSize(File filename) throws IOException {
		Nao nao = new Nao(models);
		try {
			// The size comes from the archive header; close runs either way.
			return nao.openRead(filename).getOriginalSize();
		}
		finally {
			nao.close();
		}
	}
	@Override
	public InputStream unarchive(File filename) throws IOException {
		return new NaoInputStream(filename, models);
	}
}
