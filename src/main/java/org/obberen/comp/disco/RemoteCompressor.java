package org.obberen.comp.disco;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.obberen.comp.trans.Compression;

/**
 * What the DisCo workers offer through their RMI registry, bound under NAME.
 */
public interface RemoteCompressor extends Remote {
	String NAME = "DisCoCompressor";

	/**
	 * Blocks that the workers compress at once.
	 */
	int getThreads() throws RemoteException;

	/**
	 * Gives the data compressed with a new instance of conf, as its compression().output(...)
	 * writes it.
	 */
	byte[] compress(Compression.Configuration<? extends Compression> conf,
		byte[] data) throws IOException;
}
