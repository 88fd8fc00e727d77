/*
 * Checks Downloader against a local HTTP server with three paths: a fixed body, a redirect to it
 * and a 404. A shared recorder stores each (total, current) progress report and answers a fixed
 * keep-going flag. download() calls connect, getContentLength, download and disconnect in that
 * order.
 */
package com.melveto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloaderTest {
    /**
     * Each byte is its index cut to 8 bits. A dropped or shifted chunk therefore changes the
     * file's bytes.
     */
    private static final byte[] BODY = new byte[100_000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<long[]> reports = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/file", ex -> {
            // The declared length is exactly BODY.length, which download() asserts as the content
            // length.
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(BODY);
            } catch (IOException clientStoppedReading) {
                // the cancel test closes the stream early
            }
        });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", url("/file"));
            // -1 sends no body, so only the Location header leads to /file.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private CallbackIndicator recorder(boolean keepGoing) {
        return (total, current) -> {
            reports.add(new long[] {total, current});
            return keepGoing;
        };
    }

    private File download(String path, boolean keepGoing, boolean expectComplete) throws IOException {
        File dest = tmp.newFile();
        Downloader downloader = new Downloader(url(path), dest, recorder(keepGoing));
        try {
            downloader.connect();
            assertEquals(BODY.length, downloader.getContentLength());
            assertEquals(expectComplete, downloader.download());
        } finally {
            // Disconnecting in finally closes the connection even when an assertion fails.
            downloader.disconnect();
        }
        return dest;
    }

    @Test
    public void downloadWritesTheWholeBodyAndReportsStartAndEnd() throws IOException {
        File dest = download("/file", true, true);
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
        // The first report comes before any byte is written, with current 0. The last comes after
        // the whole body.
        assertArrayEquals(new long[] {BODY.length, 0}, reports.get(0));
        assertArrayEquals(new long[] {BODY.length, BODY.length}, reports.get(reports.size() - 1));
    }

    @Test
    public void redirectIsFollowedByTheConnection() throws IOException {
        assertArrayEquals(BODY, Files.readAllBytes(download("/moved", true, true).toPath()));
    }

    @Test
    public void non200MakesConnectThrowIOExceptionNamingUrlAndCode() throws IOException {
        Downloader downloader = new Downloader(url("/missing"), tmp.newFile(), recorder(true));
        IOException e = assertThrows(IOException.class, downloader::connect);
        // connect itself fails on a 404, before any progress report. Its message is the URL, "
        // Call Error:" and the code.
        assertEquals(url("/missing") + " Call Error:404", e.getMessage());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void indicatorReturningFalseStopsDownloadLeavingPartialFile() throws IOException {
        File dest = download("/file", false, false);
        long written = dest.length();
        // The indicator answers false from its first call, yet one chunk is still written. The
        // start report does not stop the download; the report after the first write does. That
        // makes exactly two reports, and the file holds that chunk.
        assertTrue(written > 0 && written < BODY.length);
        assertEquals(2, reports.size());
        assertEquals(written, reports.get(1)[1]);
    }
}
