/*
 * Tests Synchronizer without the applet. scan is expected to pick one action per path from local
 * files, store content and the store's history. sync is expected to return the actions it could
 * not carry out, in the order given.
 */
package net.sf.cymerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.cymerel.Synchronizer.Action;
import net.sf.cymerel.Synchronizer.SyncAction;

class SynchronizerTest extends StoreTest {
    /**
     * An old modification time, well before any file the test writes.
     */
    static final long YEAR_2000 = 946684800000L;

    @Test
    void scanDecidesEachActionFromHistoryHashesAndDates() throws Exception {
        File local = new File(temp, "local");
        write(new File(local, "older.txt"), "old");
        write(new File(store, "older.txt"), "old");
        // Uploading a second version to the store leaves the local copy matching an earlier
        // version in the history, which is expected to yield COPY_TO_LOCAL.
        new Uploader(new URL(root), "").uploadFile(write(new File(temp, "new/older.txt"), "new version"), "", false);
        write(new File(local, "newer.txt"), "local text");
        write(new File(store, "newer.txt"), "remote").setLastModified(YEAR_2000);
        // Together with newer.txt, these pairs differ in both content and date; the expected
        // actions below show which combination gives COPY_TO_REMOTE and which gives MERGE.
        write(new File(local, "merge.txt"), "local").setLastModified(YEAR_2000);
        write(new File(store, "merge.txt"), "remote");
        write(new File(local, "gone.txt"), "G");
        write(new File(store, "gone.txt"), "G");
        write(new File(local, "clash/x.txt"), "X");
        // A local folder facing a store file of the same name is expected to give ERROR.
        write(new File(store, "clash"), "a file");
        write(new File(store, "remote/my sub/r.txt"), "R");
        Synchronizer synchronizer = new Synchronizer(local, new URL(root), "");
        // Deleting gone.txt from the store through sync records the deletion, so the local copy
        // left behind should be marked DELETE_LOCAL.
        synchronizer.sync(List.of(new SyncAction(Action.DELETE_REMOTE, "/gone.txt", 1L)), "deleted remotely");
        List<ProgressEvent> events = new ArrayList<ProgressEvent>();
        // The listener is added after the sync, so only the scan's events are recorded.
        synchronizer.addProgressListener(events::add);

        assertEquals("{/clash=ERROR, /gone.txt=DELETE_LOCAL, /merge.txt=MERGE, /newer.txt=COPY_TO_REMOTE, "
                + "/older.txt=COPY_TO_LOCAL, /remote=NONE, /remote/my sub=NONE, /remote/my sub/r.txt=COPY_TO_LOCAL}",
                actions(JSON.decode(JSON.encode(synchronizer.scan("")))).toString());
        // Local folders root and clash, remote-only remote and remote/sub, less clash, which is not scanned
        ProgressEvent last = events.get(events.size() - 1);
        assertEquals(3, last.getTotal());
        assertEquals(3, last.getProgress());
    }

    @Test
    void syncListsActionsLeadingOutsideOrRefusedByTheStore() throws Exception {
        File local = new File(temp, "local");
        write(new File(local, "ok.txt"), "OK");
        write(new File(local, "clash/y.txt"), "Y");
        write(new File(temp, "outside.txt"), "O");
        write(new File(store, "clash"), "a file");
        // The leading "/.." leads out of the local root, so the action is expected to fail.
        SyncAction outside = new SyncAction(Action.COPY_TO_REMOTE, "/../outside.txt", 1L);
        SyncAction refused = new SyncAction(Action.COPY_TO_REMOTE, "/clash/y.txt", 1L);
        SyncAction missing = new SyncAction(Action.DELETE_REMOTE, "/missing.txt", 1L);
        List<SyncAction> failed = new Synchronizer(local, new URL(root), "").sync(
                List.of(outside, new SyncAction(Action.COPY_TO_REMOTE, "/ok.txt", 2L), refused, missing), "comment");
        // The failed actions keep their input order, and the successful ok.txt copy is left out.
        assertEquals(List.of(outside, refused, missing), failed);
        assertEquals("OK", read(new File(store, "ok.txt")));
        assertFalse(new File(store, "outside.txt").exists());
    }
}
