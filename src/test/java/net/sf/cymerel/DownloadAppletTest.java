/*
 * Tests the download applet against the file store that StoreTest starts, filled before each test
 * with two top-level files and a nested folder. Each test opens the applet in a recording page,
 * adds store names, and then either answers the folder chooser or exports from the label. It then
 * checks the JavaScript callbacks and the files written. Callbacks are read in order through
 * page.await, so a test must wait for one callback before it checks a later one.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DownloadAppletTest extends StoreTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets a fresh
     * applet.
     */
    DownloadApplet applet = new DownloadApplet();

    @BeforeEach
    void fillStore() throws Exception {
        // write creates missing parent folders, so this also makes docs and docs/sub.
        write(new File(store, "a.txt"), "A");
        write(new File(store, "b.txt"), "B");
        write(new File(store, "docs/sub/c.txt"), "C");
    }

    @Test
    void startShowsLabelAndCallsShowDownload() throws Exception {
        // open splits each parameter at its first '=', so the cookie parameter keeps the value
        // PHPSESSID=abc.
        open(applet, "root=" + root, "cookie=PHPSESSID=abc");
        assertEquals("showDownload()", page.await("showDownload"));
        assertEquals("Drag to file system", ((JLabel) applet.getComponent(0)).getText());
    }

    @Test
    void startWithoutRootShowsErrorOnLabel() {
        // With no root parameter the test expects an error text on the label rather than a
        // showDownload callback.
        open(applet);
        assertTrue(((JLabel) applet.getComponent(0)).getText().startsWith("Error: "));
    }

    @Test
    void removedFilesAreNotDownloaded() throws Exception {
        open(applet, "root=" + root);
        applet.addFile("a.txt");
        applet.addFile("b.txt");
        applet.addFile("docs");
        // b.txt is dropped before the download, so only a.txt and docs should arrive.
        applet.removeFile("b.txt");
        applet.download();
        File first = new File(temp, "first");
        first.mkdir();
        choose(first);
        assertEquals("showDownloadResult(true)", page.await("showDownloadResult"));
        // The names are sorted because File.list gives no fixed order.
        assertEquals(Arrays.asList("a.txt", "docs"), Arrays.asList(first.list()).stream().sorted().toList());

        applet.removeAllFiles();
        whenIdle(applet::download);
        File second = new File(temp, "second");
        second.mkdir();
        choose(second);
        page.await("showDownloadResult");
        // After removeAllFiles a result is still reported, but nothing is written.
        assertEquals(0, second.list().length);
    }

    @Test
    void downloadsFilesAndFoldersIntoChosenFolder() throws Exception {
        open(applet, "root=" + root);
        applet.addFile("a.txt");
        applet.addFile("docs");
        assertTrue(applet.download());
        // The second call is refused while the first is still waiting on the chooser.
        assertFalse(applet.download());
        File dir = new File(temp, "chosen");
        dir.mkdir();
        choose(dir);
        assertEquals("startDownload()", page.await("startDownload"));
        assertEquals("showDownloadResult(true)", page.await("showDownloadResult"));
        // a.txt and c.txt, and the folders docs and sub counted as 1024 bytes each
        assertTrue(page.seen.stream().anyMatch(line -> line.matches("showDownloadProgress\\(\"(a.txt|docs)\", 2050, 2050, 100.0\\)")), page.seen.toString());
        assertEquals("A", read(new File(dir, "a.txt")));
        assertEquals("C", read(new File(dir, "docs/sub/c.txt")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pressingOnLabelDragsOutDownloadedFiles() throws Exception {
        open(applet, "root=" + root);
        applet.addFile("a.txt");
        applet.addFile("docs");
        JLabel label = (JLabel) applet.getComponent(0);
        // Presses button 1 on the label at (5, 5) before exporting, as the start of a drag would.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        // A named private clipboard lets the test read the exported Transferable without a drag
        // gesture or the system clipboard.
        Clipboard clipboard = new Clipboard("drop");
        label.getTransferHandler().exportToClipboard(label, clipboard, TransferHandler.COPY);
        Transferable dragged = clipboard.getContents(null);

        List<File> files = (List<File>) dragged.getTransferData(DataFlavor.javaFileListFlavor);
        // Entries come in the order they were added, so the file a.txt is first and the folder
        // docs is second.
        assertEquals(2, files.size());
        assertEquals("A", read(files.get(0)));
        assertEquals("C", read(new File(files.get(1), "sub/c.txt")));
        // The plain-text flavour joins absolute paths with \n, while the uri-list flavour below
        // joins URIs with \r\n.
        assertEquals(files.get(0).getAbsolutePath() + "\n" + files.get(1).getAbsolutePath(),
                dragged.getTransferData(DataFlavor.stringFlavor));
        InputStream uris = (InputStream) dragged.getTransferData(new DataFlavor("text/uri-list;class=java.io.InputStream"));
        assertEquals(files.get(0).toURI() + "\r\n" + files.get(1).toURI(), new String(uris.readAllBytes(), StandardCharsets.UTF_8));

        page.close();
        // page is set to null so that stopStore does not close it a second time.
        page = null;
        // Closing the page is expected to delete the folder that holds the exported files.
        assertFalse(files.get(0).getParentFile().exists());
    }
}
