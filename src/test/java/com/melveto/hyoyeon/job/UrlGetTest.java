/*
 * Checks UrlGet against a local HttpServer that is started before each test and stopped after it.
 * The server has one handler per path: a plain 200, a 404, a 302 pointing to /hello, and an echo
 * of the request method and body. The tests assert on returned bodies, a response header, and the
 * IOException that error statuses produce.
 */
package com.melveto.hyoyeon.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlGetTest {
    private final UrlGet urlGet = new UrlGet();
    private HttpServer server;

    /**
     * Every reply carries X-Job: yes. An empty body is sent with length -1, which HttpServer takes
     * as no body, and the 302 relies on that.
     */
    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("X-Job", "yes");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/hello", ex -> reply(ex, 200, "hello body"));
        server.createContext("/missing", ex -> reply(ex, 404, "not here"));
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", url("/hello"));
            reply(ex, 302, "");
        });
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getReturnsTheBodyOfA200() throws IOException {
        assertEquals("hello body", urlGet.get(url("/hello")));
        assertEquals("yes", urlGet.readResponse(url("/hello"), "X-Job"));
    }

    @Test
    public void getFollowsARedirectItselfWhenHttpUrlConnectionDoesNot() throws IOException {
        // setFollowRedirects is static and applies across the JVM, so the finally block restores
        // it for the other tests.
        HttpURLConnection.setFollowRedirects(false);
        try {
            assertEquals("hello body", urlGet.get(url("/moved")));
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void statusOf400OrMoreBecomesIOExceptionNamingUrlAndCode() {
        IOException e = assertThrows(IOException.class, () -> urlGet.get(url("/missing")));
        // The message is the URL, a space, then "Call Error:" and the status code.
        assertEquals(url("/missing") + " Call Error:404", e.getMessage());
        assertThrows(IOException.class, () -> urlGet.readResponse(url("/missing")));
    }

    @Test
    public void postSendsTheQueryPartAsTheBody() throws IOException {
        // The echo handler returns the method and the raw body, so this shows post sends a POST
        // with the query string moved into the body.
        String body = urlGet.post(url("/echo?id=7&name=kim"));
        assertEquals("POST id=7&name=kim", body);
    }
}
