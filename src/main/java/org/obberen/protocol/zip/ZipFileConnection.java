/*
 * Serves one entry of a zip that is reached by a local file path. connect looks the entry up once,
 * keeps it for the length methods and closes the zip again. getInputStream reopens the zip on each
 * call and keeps it open until the returned stream is closed. The length methods report -1 when
 * the lookup fails.
 */
package org.obberen.protocol.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.obberen.cc.io.CloseSpy;
import org.obberen.comp.arch.zip.ZipEntry;
import org.obberen.comp.arch.zip.ZipFile;
import org.obberen.comp.arch.zip.ZipImplementation;

/** A Zip-URL-Connection where the URL itself is a zip file.
 */
public class ZipFileConnection extends URLConnection {
    protected final ZipImplementation zimpl;
    protected final String entryName;
    /**
     * Null until connect succeeds; once set, later connect calls return without reopening the zip.
     */
    protected ZipEntry entry;

    /** The real constructor. */
    public ZipFileConnection(ZipImplementation zimpl,
			     URL zipURL, String entryName) {
	super(zipURL);
	this.zimpl = zimpl;
	this.entryName = entryName;
	this.entry = null;
    }

    public void connect() throws IOException {
	if (entry != null) return;
	ZipFile file = zimpl.openFile(zipFile(), "r");
	try {
	    entry = file.getEntry(entryName);
	    if (entry == null) throw new MalformedURLException
		("No entry " + entryName + " in " + this.url);
	} finally {
	    // The zip is closed whether or not the entry was found; only the entry's metadata is kept.
	    file.close();
	}
    }

    /**
     * The zip's path with its escapes decoded. A URL that is no hierarchical URI, as one with a raw
     * space or a relative path, is taken as written.
     */
    protected File zipFile() {
	try {
	    // For example, "file:/tmp/a%20b.zip" gives "/tmp/a b.zip"; an opaque URI such as
	    // "file:a.zip" has a null path, so its file part "a.zip" is used.
	    String path = url.toURI().getPath();
	    return new File(path != null ? path : url.getFile());
	} catch (URISyntaxException e) {
	    return new File(url.getFile());
	}
    }

    public int getContentLength() {
	long len = getContentLengthLong();
	// Lengths above Integer.MAX_VALUE become -1 rather than being cut down to a wrong int.
	return len <= Integer.MAX_VALUE ? (int) len : -1;
    }
    public long getContentLengthLong() {
	try {
	    connect();
	    if (entry == null) return -1;
	    else return entry.getSize();
	} catch (IOException e) {
	    // A failed connect becomes -1 here instead of an exception.
	    return -1;
	}
    }

    public InputStream getInputStream() throws IOException {
	// Holds the zip only while this method still owns it, so the finally block closes it on any
	// failure.
	ZipFile zipToClose = null;
	try {
	    final ZipFile file = zipToClose =
		zimpl.openFile(zipFile(), "r");
	    // This local entry hides the field, which this method neither reads nor sets.
	    ZipEntry entry = file.getEntry(entryName);
	    if (entry == null) throw new MalformedURLException
		("No entry " + entryName + " in " + this.url);
	    // Closing the returned stream closes the entry stream first and then the zip.
	    CloseSpy zipCloser = new CloseSpy.Close() {
		    public void close(InputStream in) throws IOException {
			super.close(in); file.close();
		    }
		};
	    InputStream is = new CloseSpy.Input
		(file.getInputStream(entry), zipCloser);
	    // Ownership passes to the returned stream here; without clearing this, the finally block
	    // would close the zip the stream still reads.
	    zipToClose = null;
	    return is;
	} finally {
	    if (zipToClose != null) zipToClose.close();
	}
    }
}
