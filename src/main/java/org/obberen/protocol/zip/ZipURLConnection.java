/*
 * Reads the zip in order from the URL's own stream, skipping entries until one whose name equals
 * the entry name, and then hands out that same stream positioned at the entry. The connect, length
 * and input methods all go through ensureEntry, which scans only once; after that, each
 * getInputStream call returns the same stream object. If no entry matches, the stream is closed
 * and a MalformedURLException is thrown.
 */
package org.obberen.protocol.zip;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipImplementation;
import org.obberen.comp.arch.zip.ZipInputStream;

/** A Zip-URL-Connection where the zip file is read
    sequentially from the URL stream.
 */
public class ZipURLConnection extends URLConnection {
    protected final ZipImplementation zimpl;
    protected final String entryName;
    protected ZipEntry entry;
    /**
     * Non-null only after a successful scan, and marks that the scan is done.
     */
    protected ZipInputStream zis;

    /** The real constructor. */
    public ZipURLConnection(ZipImplementation zimpl,
			    URL zipURL, String entryName) {
	super(zipURL);
	this.zimpl = zimpl;
	this.entryName = entryName;
	this.entry = null;
	this.zis = null;
    }

    public void connect() throws IOException {
	ensureEntry();
    }

    public int getContentLength() {
	long len = getContentLengthLong();
	// Lengths above Integer.MAX_VALUE become -1 rather than being cut down to a wrong int.
	return len <= Integer.MAX_VALUE ? (int) len : -1;
    }
    public long getContentLengthLong() {
	try {
	    ensureEntry();
	    if (entry == null) return -1;
	    else return entry.getSize();
	} catch (IOException e) {
	    // A failed scan becomes -1 here instead of an exception.
	    return -1;
	}
    }

    public InputStream getInputStream() throws IOException {
	ensureEntry();
	return zis;
    }

    protected void ensureEntry() throws IOException {
	if (zis != null) return;
	ZipInputStream opened = null;
	try {
	    // The stream stays in opened until it is handed to zis, so the finally block closes it on
	    // any failure, including a missing entry.
	    opened = zimpl.openInputStream(url.openStream());
	    ZipEntry found;
	    do {
		found = opened.getNextEntry();
	    } while (found != null && !found.getName().equals(entryName));
	    if (found == null) throw new MalformedURLException
		("No entry " + entryName + " in " + this.url);
	    zis = opened;
	    opened = null;
	    entry = found;
	} finally {
	    if (opened != null) opened.close();
	}
    }
}
