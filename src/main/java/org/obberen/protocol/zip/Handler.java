/*
 * Serves URLs whose file part holds an inner URL, then '!', then an entry name, by returning a
 * connection that reads that entry from the zip the inner URL names. An inner URL with protocol
 * "file" gets a ZipFileConnection that opens the zip by path; any other protocol gets a
 * ZipURLConnection that reads the zip as a stream.
 */
package org.obberen.protocol.zip;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.obberen.comp.arch.zip.ZipImplementation;
import org.obberen.comp.arch.zip.jdk.JDKZipImplementation;

/** The handler for zip URLs.

<p>An example of usage is
<code>java -Djava.protocol.handler.pkgs=org.obberen.protocol foo.jar!bar/baz</code>

*/
public class Handler extends URLStreamHandler {
    /** The handler. */
    public Handler() {}

    public URLConnection openConnection(URL u) throws IOException {
	String file = u.getFile();
	// The first '!' splits the parts, so "file:/a.jar!b/c" gives source "file:/a.jar" and entry
	// "b/c"; a later '!' stays in the entry name.
	int exmark = file.indexOf('!');
	if (exmark == -1) throw new MalformedURLException
	    ("No zip entry given");
	String zipSource = file.substring(0, exmark);
	String zipEntry = file.substring(exmark+1);
	URL zipURL = new URL(zipSource);
	ZipImplementation impl = JDKZipImplementation.getInstance();
	return
	    "file".equals(zipURL.getProtocol())
	    ? new ZipFileConnection(impl, zipURL, zipEntry)
	    : new ZipURLConnection(impl, zipURL, zipEntry);
    }
}
