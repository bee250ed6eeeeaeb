/*
 * Drives SynchronizerApplet through its page. The tests cover choosing a local root from a chooser
 * that opens in the folder named in the cookie, scanning that root against the store, carrying out
 * sync actions given as JSON, and reading or writing single local files. Results come back as
 * JavaScript callbacks whose arguments are parsed with args and then JSON.decode. Calls made while
 * the applet is still busy are retried through whenIdle.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SynchronizerAppletTest extends StoreTest {
    SynchronizerApplet applet = new SynchronizerApplet();

    /** Starts the applet, chooses the local folder and returns the scan's entries */
    Object startIn(File local, String excludePattern) throws Exception {
        File cookieRoot = new File(temp, "last");
        cookieRoot.mkdir();
        // The cookie parameter carries both the session and a localroot folder; the chooser is
        // expected to open there (checked by choose's return value).
        open(applet, "root=" + root, "cookie=PHPSESSID=abc; localroot=" + cookieRoot, "excludePattern=" + excludePattern);
        assertTrue(applet.selectLocalRoot(true));
        assertEquals(cookieRoot, choose(local));
        assertEquals("showLocalRoot(" + JSON.encode(local.getPath()) + ")", page.await("showLocalRoot"));
        // showScanResult carries the scanned path, "" for the root, and the entries as a JSON
        // string that needs a second decode.
        List<?> result = args(page.await("showScanResult"));
        assertEquals("", result.get(0));
        return JSON.decode((String) result.get(1));
    }

    @Test
    void startWithoutRootCallsShowError() throws Exception {
        open(applet);
        // The argument is expected to be a JSON string, hence the opening quote.
        assertTrue(page.await("showError").startsWith("showError(\""));
    }

    @Test
    void choosingLocalRootStartsInCookieFolderAndScans() throws Exception {
        File local = new File(temp, "local");
        write(new File(local, "a.txt"), "A");
        // A file only on the local side is expected to be copied to the store.
        assertEquals("COPY_TO_REMOTE", actions(startIn(local, "")).get("/a.txt"));
        assertEquals(local.getPath(), applet.getLocalRoot());
    }

    @Test
    void scanComparesLocalTreeWithStore() throws Exception {
        File local = new File(temp, "local");
        write(new File(local, "local.txt"), "L");
        write(new File(local, "skip.tmp"), "S");
        write(new File(local, "docs/same.txt"), "same");
        write(new File(store, "docs/same.txt"), "same");
        write(new File(store, "remote.txt"), "R");
        // excludePattern is a regular expression, so skip.tmp is left out of the actions.
        Map<String, Object> actions = actions(startIn(local, ".*\\.tmp"));
        // actions keys by dir + "/" + name in a TreeMap, so the paths print sorted; the shared
        // folder gets NONE and the file with equal content gets IDENTICAL.
        assertEquals("{/docs=NONE, /docs/same.txt=IDENTICAL, /local.txt=COPY_TO_REMOTE, /remote.txt=COPY_TO_LOCAL}", actions.toString());
        // called first drains the event queue, so progress callbacks queued there are counted.
        assertTrue(page.called("showScanProgress"));

        // Scanning the subfolder "docs" yields dir values without a leading slash, so the keys
        // read "docs/...".
        whenIdle(() -> applet.scan("docs"));
        List<?> result = args(page.await("showScanResult"));
        assertEquals("docs", result.get(0));
        assertEquals("{docs/same.txt=IDENTICAL}", actions(JSON.decode((String) result.get(1))).toString());
    }

    @Test
    void syncCarriesOutActionsAndListsFailedOnes() throws Exception {
        File local = new File(temp, "local");
        write(new File(local, "up #1.txt"), "UP");
        write(new File(local, "gone.txt"), "G");
        write(new File(local, "both.txt"), "B");
        write(new File(store, "new dir/down.txt"), "DOWN");
        write(new File(store, "old.txt"), "O");
        write(new File(store, "both.txt"), "B");
        startIn(local, "");
        // A '#' in a URL would otherwise start a fragment, so the name "up #1.txt" tests that
        // request paths are encoded.
        whenIdle(() -> applet.sync("[{\"action\":\"COPY_TO_REMOTE\", \"path\":\"/up #1.txt\", \"size\":2},"
                + "{\"action\":\"COPY_TO_LOCAL\", \"path\":\"/new dir/down.txt\", \"size\":4},"
                + "{\"action\":\"DELETE_LOCAL\", \"path\":\"/gone.txt\", \"size\":1},"
                + "{\"action\":\"DELETE_REMOTE\", \"path\":\"/old.txt\", \"size\":1},"
                + "{\"action\":\"DELETE_BOTH\", \"path\":\"/both.txt\", \"size\":1}]", "first sync"));
        assertEquals("showSyncResult(true)", page.await("showSyncResult"));
        assertEquals("UP", read(new File(store, "up #1.txt")));
        assertEquals("DOWN", read(new File(local, "new dir/down.txt")));
        assertFalse(new File(local, "gone.txt").exists() || new File(local, "both.txt").exists());
        assertFalse(new File(store, "old.txt").exists() || new File(store, "both.txt").exists());
        // The listing with history should show an entry at version 2 after this sync; the message
        // prints the whole listing when it does not.
        assertTrue(JSON.encode(listing("")).contains("{\"version\":2, \"date\":"), JSON.encode(listing("")));
        assertTrue(page.called("showSyncProgress"));

        // When an action fails, showSyncResult carries the failed actions as a JSON list instead
        // of true.
        whenIdle(() -> applet.sync("[{\"action\":\"COPY_TO_LOCAL\", \"path\":\"/missing.txt\", \"size\":1}]", "second"));
        assertEquals(List.of(Map.of("action", "COPY_TO_LOCAL", "path", "/missing.txt", "size", 1)),
                JSON.decode((String) args(page.await("showSyncResult")).get(0)));
    }

    @Test
    void localFileContentStaysInsideLocalRoot() throws Exception {
        File local = new File(temp, "local");
        // The é takes two bytes in UTF-8, and the text runs past 54 bytes, so the Base64 form
        // splits into two lines, each ending in CRLF.
        String text = "héllo, a line longer than the fifty-four bytes of one Base64 line";
        write(new File(local, "a.txt"), text);
        File outside = write(new File(temp, "outside.txt"), "O");
        startIn(local, "");
        assertEquals(text, applet.getLocalFileContent("a.txt"));
        byte[] bytes = text.getBytes("UTF-8");
        Base64.Encoder base64 = Base64.getEncoder();
        assertEquals(base64.encodeToString(java.util.Arrays.copyOf(bytes, 54)) + "\r\n"
                + base64.encodeToString(java.util.Arrays.copyOfRange(bytes, 54, bytes.length)) + "\r\n",
                applet.getLocalFileContentBase64("a.txt"));
        assertTrue(applet.setLocalFileContent("a.txt", "merged"));
        assertEquals("merged", read(new File(local, "a.txt")));

        // A relative path leading out of the local root gives null for reads and false for writes,
        // and leaves the outside file unchanged.
        assertNull(applet.getLocalFileContent("../outside.txt"));
        assertNull(applet.getLocalFileContentBase64("../outside.txt"));
        assertFalse(applet.setLocalFileContent("../outside.txt", "X"));
        assertEquals("O", read(outside));
    }
}
