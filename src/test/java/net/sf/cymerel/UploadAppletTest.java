/*
 * These tests drive the upload applet the way a page would. Each test opens the applet with page
 * parameters, adds files through the chooser or a simulated drag-and-drop, and calls the applet's
 * public methods. It then checks the JavaScript callback lines the page records and what ends up
 * in the store folder.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class UploadAppletTest extends StoreTest {
    UploadApplet applet = new UploadApplet();

    /** Drops the files on the applet as a file list */
    void drop(File... files) {
        // Offers only the file-list flavor, and getTransferData returns the given files in their
        // given order whatever flavor is asked for.
        Transferable dropped = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // A throwaway label with a drop target supplies the context the event constructor
        // requires. The two overrides make the applet read the files built above rather than ask
        // that context for data.
        applet.drop(new DropTargetDropEvent(new DropTarget(new JLabel(), null).getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return dropped;
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return dropped.isDataFlavorSupported(flavor);
            }
        });
    }

    @Test
    void startShowsLabelAndCallsShowUpload() throws Exception {
        open(applet, "root=" + root, "cookie=PHPSESSID=abc");
        assertEquals("showUpload()", page.await("showUpload"));
        // The label is expected as the applet's first component once start has run.
        assertEquals("Drag and drop files here", ((JLabel) applet.getComponent(0)).getText());
    }

    @Test
    void chosenAndDroppedFilesAreListedSortedOnce() throws Exception {
        File a = write(new File(temp, "a.txt"), "A"), b = write(new File(temp, "b.txt"), "B"), c = write(new File(temp, "c.txt"), "C");
        open(applet, "root=" + root);
        assertTrue(applet.selectLocalFiles());
        // Files chosen as b, a are reported as a, then b, so the list is kept sorted.
        choose(b, a);
        assertEquals("showSelectResult(" + JSON.encode(a.getPath()) + ")", page.await("showSelectResult"));
        assertEquals("showSelectResult(" + JSON.encode(b.getPath()) + ")", page.await("showSelectResult"));
        // Only c is reported here, because a is already listed; the last assertion confirms a was
        // announced just once.
        drop(c, a);
        assertEquals("showSelectResult(" + JSON.encode(c.getPath()) + ")", page.await("showSelectResult"));
        // Taking b off the list before uploading leaves a and c as the only files expected in the
        // store.
        applet.removeLocalFile(b.getPath());
        whenIdle(() -> applet.upload(false));
        assertEquals("showUploadResult(true)", page.await("showUploadResult"));
        assertEquals(Arrays.asList("a.txt", "c.txt"), Arrays.asList(store.list()).stream().sorted().toList());
        assertEquals(1, page.seen.stream().filter(line -> line.equals("showSelectResult(" + JSON.encode(a.getPath()) + ")")).count());
    }

    @Test
    void uploadsFilesAndFoldersAndUnpacksArchives() throws Exception {
        File a = write(new File(temp, "a.txt"), "A"), b = write(new File(temp, "b.txt"), "BB");
        File docs = new File(temp, "docs");
        write(new File(docs, "sub/c.txt"), "CCC");
        open(applet, "root=" + root);
        drop(a, b, docs);
        applet.setComment("first upload");
        applet.upload(false);
        assertEquals("showUploadResult(true)", page.await("showUploadResult"));
        // For a folder, progress counts bytes of the whole folder: docs holds only sub/c.txt,
        // whose 3 bytes give 3 of 3 and 100.0 percent.
        assertTrue(page.seen.contains("showUploadProgress(" + JSON.encode(docs.getPath()) + ", 3, 3, 100.0)"), page.seen.toString());
        assertEquals("BB", read(new File(store, "b.txt")));
        assertEquals("CCC", read(new File(store, "docs/sub/c.txt")));

        File archive = new File(temp, "archive.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("x/y.txt"));
            zip.write("Y".getBytes());
        }
        // The earlier files are removed so the next upload sends only the archive.
        applet.removeLocalFile(a.getPath());
        applet.removeLocalFile(b.getPath());
        applet.removeLocalFile(docs.getPath());
        drop(archive);
        // With true, the zip is unpacked into the store: x/y.txt appears and archive.zip itself is
        // not kept.
        whenIdle(() -> applet.upload(true));
        assertEquals("showUploadResult(true)", page.await("showUploadResult"));
        assertEquals("Y", read(new File(store, "x/y.txt")));
        assertFalse(new File(store, "archive.zip").exists());
    }

    @Test
    void fileDeletedAfterChoosingIsReportedAsFailed() throws Exception {
        File a = write(new File(temp, "a.txt"), "A"), gone = write(new File(temp, "gone.txt"), "G");
        open(applet, "root=" + root);
        drop(a, gone);
        // Deleting gone after it was dropped keeps it on the list while its content can no longer
        // be read.
        gone.delete();
        // The page takes a file off while the upload runs; the upload still goes through the files it began with
        page.script = line -> {
            if (line.startsWith("showUploadProgress"))
                applet.removeLocalFile(gone.getPath());
        };
        applet.upload(false);
        // The failure result is the list of failed paths encoded as JSON, then encoded again as
        // the single string argument of the callback.
        assertEquals("showUploadResult(" + JSON.encode(JSON.encode(Arrays.asList(gone.getPath()))) + ")", page.await("showUploadResult"));
        // A failed file is reported with -1 for both byte counts.
        assertTrue(page.seen.contains("showUploadProgress(" + JSON.encode(gone.getPath()) + ", -1, -1, 100)"));
        // One failed file does not stop the others from being stored.
        assertEquals("A", read(new File(store, "a.txt")));
    }
}
