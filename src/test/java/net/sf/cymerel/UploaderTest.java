/*
 * These tests call Uploader directly against the store's URL. They check that a folder is stored
 * under its own name with its layout kept, and that progress events describe the folder as a
 * whole. They also check that uploadFile returns false when the local file is missing or the store
 * cannot create the target.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UploaderTest extends StoreTest {
    @Test
    void uploadsFolderFileByFileWithProgressOfTheWhole() throws Exception {
        File docs = new File(temp, "my docs");
        write(new File(docs, "a.txt"), "AA");
        write(new File(docs, "sub/b.txt"), "BBB");
        Uploader uploader = new Uploader(new URL(root), "PHPSESSID=abc");
        List<ProgressEvent> events = new ArrayList<ProgressEvent>();
        uploader.addProgressListener(events::add);

        assertTrue(uploader.uploadFile(docs, "comment", false));
        assertEquals("AA", read(new File(store, "my docs/a.txt")));
        assertEquals("BBB", read(new File(store, "my docs/sub/b.txt")));
        ProgressEvent last = events.get(events.size() - 1);
        assertEquals(docs.getPath(), last.getSource());
        // The total is 5: the 2 bytes of a.txt plus the 3 bytes of sub/b.txt.
        assertEquals(5, last.getTotal());
        assertEquals(5, last.getProgress());
    }

    @Test
    void failsWhenFileIsMissingOrStoreRefuses() throws Exception {
        // A plain file named docs in the store blocks creating the folder, so that upload must
        // fail.
        write(new File(store, "docs"), "a file where the folder goes");
        File docs = new File(temp, "docs");
        write(new File(docs, "a.txt"), "A");
        Uploader uploader = new Uploader(new URL(root), "");
        assertFalse(uploader.uploadFile(docs, "", false));
        assertFalse(uploader.uploadFile(new File(temp, "missing.txt"), "", false));
        // Only the blocking file remains, so neither failed upload left anything in the store.
        assertEquals(List.of("docs"), List.of(store.list()));
    }
}
