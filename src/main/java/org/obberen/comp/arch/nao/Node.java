package org.obberen.comp.arch.nao;

/**
 * A node of a nao archive: its header is at image (file) position ipos, and what it covers starts
 * at domain (uncompressed) position dpos.
 */
public abstract class Node {
	protected final Nao nao;
	protected final long dpos;
	protected final long ipos;

	protected Node(Nao nao, long dpos, long ipos) {
		this.nao = nao;
		this.dpos = dpos;
		this.ipos = ipos;
	}

	public long getDomainPosition() {
		return dpos;
	}
	public long getImagePosition() {
		return ipos;
	}
}
