/*
 * Exercises Downloader directly over HTTP: against the shared file store for the normal path, and
 * against a small in-test server for refusals. The first test records progress events through a
 * listener and checks the totals, the written content and a repeat download into existing folders.
 * The second expects downloadFile to return false for a name leading outside the destination, for
 * a listed file the server answers with 404, and for a name the listing lacks.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class DownloaderTest extends StoreTest {
    @Test
    void downloadsFilesAndFoldersCountingEachFolderAs1024Bytes() throws Exception {
        write(new File(store, "a.txt"), "AA");
        // Spaces in folder and file names exercise the encoding of the request path.
        write(new File(store, "my docs/b b.txt"), "BBB");
        write(new File(store, "my docs/sub/c.txt"), "CCCC");
        Downloader downloader = new Downloader(new URL(root), "PHPSESSID=abc");
        List<ProgressEvent> events = new ArrayList<ProgressEvent>();
        downloader.addProgressListener(events::add);
        File dir = new File(temp, "dir");
        dir.mkdir();

        assertTrue(downloader.downloadFile(dir, "my docs"));
        ProgressEvent last = events.get(events.size() - 1);
        // The event source is the name as passed, not a full path or URL.
        assertEquals("my docs", last.getSource());
        // The folders "my docs" and "sub" count 1024 each, plus 3 and 4 content bytes, giving
        // 2055.
        assertEquals(2 * 1024 + 3 + 4, last.getTotal());
        assertEquals(last.getTotal(), last.getProgress());
        assertEquals("CCCC", read(new File(dir, "my docs/sub/c.txt")));
        // Again into the folders it made
        assertTrue(downloader.downloadFile(dir, "my docs"));

        File other = new File(temp, "other");
        other.mkdir();
        // downloadFiles takes several top-level names into one destination folder.
        assertTrue(downloader.downloadFiles(other, List.of("a.txt", "my docs")));
        assertEquals("AA", read(new File(other, "a.txt")));
        assertEquals("BBB", read(new File(other, "my docs/b b.txt")));
    }

    @Test
    void refusesNamesLeadingOutsideAndFilesTheStoreLacks() throws Exception {
        // A store that lists a name leading outside the destination and a file that it then lacks
        HttpServer evil = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        evil.createContext("/files", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The listing path /files answers with two entries; every other path answers with the
            // body "evil".
            byte[] body = (path.equals("/files") ? "[{\"name\":\"../evil.txt\", \"size\":4}, {\"name\":\"missing.txt\", \"size\":1}]" : "evil")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Only paths ending in missing.txt get 404, so that file is listed but cannot be
            // fetched.
            exchange.sendResponseHeaders(path.endsWith("missing.txt") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        evil.start();
        try {
            Downloader downloader = new Downloader(new URL("http://localhost:" + evil.getAddress().getPort() + "/files"), "");
            File dir = new File(temp, "dir");
            dir.mkdir();
            assertFalse(downloader.downloadFile(dir, "../evil.txt"));
            // Nothing may be written one level above the destination.
            assertFalse(new File(temp, "evil.txt").exists());
            assertFalse(downloader.downloadFile(dir, "missing.txt"));
            assertFalse(downloader.downloadFile(dir, "unlisted.txt"));
        }
        finally {
            // The server is stopped in finally so its port is freed even when an assertion fails.
            evil.stop(0);
        }
    }
}
