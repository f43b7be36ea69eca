/*
 * Tests the command-line Http tool by calling its main with standard output and standard error
 * captured, against a local JDK HttpServer. The server starts once before all tests and stops
 * after them. It answers every path with the same 7-byte body, and returns 404 only for /missing.
 * Tests share the static base URL and rely on run putting the real streams back. They check the
 * printed body, headers and messages on standard error, file output, cache bypass and a short-body
 * warning.
 */
package fi.iki.sti.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;

public class HttpTest
{
    static HttpServer server;
    static String base;

    @BeforeClass
    public static void start() throws IOException
    {
        // Port 0 lets the system pick a free port, so base must be built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "served\n".getBytes();
            // "served\n" is 7 bytes, which is the Content-length that getPrintsBodyAndHeaders
            // looks for on standard error.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop() { server.stop(0); }

    // Runs Http.main and returns what it printed on standard output and standard error.
    static String[] run(String... args)
    {
        // The real streams are saved so the finally block can restore them even when main throws;
        // otherwise later tests would print into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try { Http.main(args); }
        finally { System.setOut(out); System.setErr(err); }
        return new String[] { o.toString(), e.toString() };
    }

    @Test
    public void getPrintsBodyAndHeaders()
    {
        String[] r = run("get", base);
        assertEquals("served\n", r[0]);
        assertTrue(r[1], r[1].contains("Content-length: 7"));
    }

    @Test
    public void getWritesFile() throws IOException
    {
        File f = File.createTempFile("http", ".txt");
        f.deleteOnExit();
        // With a file argument, the body goes to the file and nothing appears on standard output.
        assertEquals("", run("get", base, f.getPath())[0]);
        assertEquals("served\n", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void nocacheBypassesCache()
    {
        // This fake default cache answers every request with "cached", so the first run shows the
        // cache is used and the -nocache run shows it is skipped.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI u, String m, Map<String, List<String>> h) {
                return new CacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        return Collections.singletonMap(null, Arrays.asList("HTTP/1.1 200 OK"));
                    }
                    public InputStream getBody() { return new ByteArrayInputStream("cached".getBytes()); }
                };
            }
            public CacheRequest put(URI u, URLConnection c) { return null; }
        });
        try {
            assertEquals("cached", run("get", base)[0]);
            assertEquals("served\n", run("get", "-nocache", base)[0]);
        } finally {
            // The default cache is JVM-wide, so it is cleared here to keep it out of the other
            // tests.
            ResponseCache.setDefault(null);
        }
        // An unknown option is reported, but the request still runs.
        String[] r = run("get", "-x", base);
        assertTrue(r[1].contains("Unknown option -x"));
        assertEquals("served\n", r[0]);
    }

    @Test
    public void shortBodyWarns() throws Exception
    {
        // A raw socket lets the reply declare 10 bytes but send only "abc", leaving 10 - 3 = 7
        // bytes short.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    // The request is read once before replying, and errors are ignored because
                    // only the client's output is checked.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes());
                } catch (IOException e) { }
            }).start();
            String[] r = run("get", "http://127.0.0.1:" + ss.getLocalPort() + "/");
            assertEquals("abc", r[0]);
            assertTrue(r[1], r[1].contains("WARNING: document is 7 bytes short!"));
        }
    }

    @Test
    public void mistakesAreReported()
    {
        assertTrue(run()[0].startsWith("USAGE: method URL"));
        // An unsupported method is reported on standard output, while URL problems go to standard
        // error.
        assertEquals("Unknon method \"put\" requested.\n", run("put", base)[0]);
        assertEquals("No URL found!\n", run("get", "not-a-url")[1]);
        assertEquals("No URL found!\n", run("get")[1]);
        // The 404 from /missing surfaces as a FileNotFoundException on standard error, with no
        // body printed.
        String[] r = run("get", base + "missing");
        assertEquals("", r[0]);
        assertTrue(r[1], r[1].contains("java.io.FileNotFoundException"));
    }
}
