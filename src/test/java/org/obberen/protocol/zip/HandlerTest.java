/*
 * Tests a URL handler for zip: URLs of the form zip:<archive URL>!<entry>. setUp registers the
 * handler package through java.protocol.handler.pkgs and writes a zip with two entries. The tests
 * read dir/x.txt from file URLs, including a path with a space, and from a local HTTP server. A
 * missing entry must raise MalformedURLException starting with "No entry".
 */
package org.obberen.protocol.zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class HandlerTest {
    /**
     * 12 characters repeated 100 times make a 1200-byte entry.
     */
    static final byte[] X = "the entry x ".repeat(100).getBytes();

    @TempDir
    static Path dir;
    static File zip;

    @BeforeAll
    static void setUp() throws Exception {
	// As the Handler's class comment shows
	System.setProperty("java.protocol.handler.pkgs", "org.obberen.protocol");
	zip = dir.resolve("a.zip").toFile();
	try (ZipOutputStream zo = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
	    // The entry "other" comes first, so the handler must search past it to find dir/x.txt.
	    zo.putNextEntry(new java.util.zip.ZipEntry("other"));
	    zo.write(1);
	    zo.putNextEntry(new java.util.zip.ZipEntry("dir/x.txt"));
	    zo.write(X);
	}
    }

    static byte[] read(String url) throws Exception {
	try (InputStream in = new URL(url).openStream()) {
	    return in.readAllBytes();
	}
    }

    @Test
    void fileUrlGivesEntryAndLength() throws Exception {
	String url = "zip:" + zip.toURI() + "!dir/x.txt";
	URLConnection conn = new URL(url).openConnection();
	// The content length must equal the entry's uncompressed size.
	assertEquals(X.length, conn.getContentLength());
	assertArrayEquals(X, read(url));
	// A space in the path is escaped in the URL
	File spaced = dir.resolve("a b.zip").toFile();
	Files.copy(zip.toPath(), spaced.toPath());
	// toURI escapes the space as %20, and the handler must still find the file.
	assertArrayEquals(X, read("zip:" + spaced.toURI() + "!dir/x.txt"));
    }

    @Test
    void httpUrlIsReadAsStream() throws Exception {
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	byte[] body = Files.readAllBytes(zip.toPath());
	server.createContext("/a.zip", ex -> {
	    ex.sendResponseHeaders(200, body.length);
	    try (OutputStream out = ex.getResponseBody()) {
		out.write(body);
	    }
	});
	server.start();
	try {
	    // Port 0 at creation chose a free port, which is read back here to build the URL.
	    String base = "zip:http://127.0.0.1:" + server.getAddress().getPort() + "/a.zip!";
	    assertArrayEquals(X, read(base + "dir/x.txt"));
	    MalformedURLException e =
		assertThrows(MalformedURLException.class, () -> read(base + "nope"));
	    assertTrue(e.getMessage().startsWith("No entry nope"), e.getMessage());
	} finally {
	    server.stop(0);
	}
    }

    @Test
    void missingEntryIsMalformed() {
	MalformedURLException e = assertThrows(MalformedURLException.class,
	    () -> read("zip:" + zip.toURI() + "!dir/none"));
	assertTrue(e.getMessage().startsWith("No entry dir/none"), e.getMessage());
    }
}
