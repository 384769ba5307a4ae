/*
 * Checks that a CoreEventStore keeps plans apart: listing plan uids, deleting one plan and
 * reporting what was removed, and copying a whole store written elsewhere into a store opened for
 * import. Both tests use the store opened by StoreTestSupport and write plans through fill, so
 * every count asserted here follows from what fill writes per plan.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.ErrorType;
import com.renrilin.shared.engine.CoreEnums.EventStoreFlags;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.SyncState;
import java.io.File;
import org.junit.Test;

public class PlansAndImportsTest extends StoreTestSupport {

    /** Gives the plan two events, one external id, one archive and two file system versions. */
    private static void fill(CoreEventStore target, long planUid) throws SharedCoreException {
        // The two events have uids 1 and 2 and share fileId(1); importsCopyAnotherStore later
        // looks them up by these uids.
        target.insertEvent(event(planUid, 1, EventType.FileCreated, 10, fileId(1)), false);
        target.insertEvent(event(planUid, 2, EventType.FileModified, 20, fileId(1)), false);
        target.putExternalFileId(new CoreExternalFileId(planUid, fileId(1), "ext"));
        target.putArchiveFileVersion(new CoreArchiveFileVersion(planUid, fileId(1), fileId(2), FileVersionsTest.vvec()), false);
        // n runs over 1 and 2, giving each plan two file system versions, which is the count
        // deletePlan must report.
        for (int n = 1; n <= 2; n++) {
            target.insertFSFileVersion(new CoreFileSystemFileVersion(planUid, fileId(n), FileType.File, false, 1, 1, n, "/f" + n,
                    null, true, false, FileVersionsTest.ROOT, 1, null, null, SyncState.Synced), false);
        }
    }

    @Test
    public void plansAreListedOnceAndDeletedAlone() throws Exception {
        fill(store, 7);
        fill(store, 3);
        // Plan 5 holds only an external id, yet it must appear in the listing, so plan uids come
        // from more than the events; the expected order is ascending although plans were written
        // as 7, 3, 5.
        store.putExternalFileId(new CoreExternalFileId(5, fileId(1), "only an external id"));
        assertArrayEquals(new long[] {3, 5, 7}, store.getAllPlanUids());

        // The counts match one fill: 2 events, 2 file system versions and 1 archive version, while
        // plan 3 must keep all of its rows.
        CorePlanDeletionStats stats = store.deletePlan(7);
        assertEquals(2, stats.numEventsDeleted);
        assertEquals(2, stats.numFileSystemFileVersionsDeleted);
        assertEquals(1, stats.numArchiveFileVersionsDeleted);
        assertArrayEquals(new long[] {3, 5}, store.getAllPlanUids());
        assertEquals(2, store.getEventCount(3));
        assertNotNull(store.getArchiveFileVersion(3, fileId(1)));
        assertNotNull(store.getExternalFileId(3, fileId(1)));
        // Deleting a plan that is already gone reports zero instead of failing.
        assertEquals(0, store.deletePlan(7).numEventsDeleted);
    }

    @Test
    public void importsCopyAnotherStore() throws Exception {
        File source = folder.newFolder();
        // The try block closes the source store before any import reads its directory.
        try (CoreEventStore other = new CoreEventStore(source.getPath())) {
            fill(other, 4);
        }
        fill(store, 4);
        // This store was opened without OPEN_FOR_IMPORT, so importing into it must fail with
        // ImportModeMismatch.
        store.deleteEvent(4, 2);
        assertFailsWith(ErrorType.ImportModeMismatch, () -> store.importFromServer(source.getPath()));

        try (CoreEventStore server = new CoreEventStore(folder.newFolder().getPath(), EventStoreFlags.OPEN_FOR_IMPORT);
             CoreEventStore android = new CoreEventStore(folder.newFolder().getPath(), EventStoreFlags.OPEN_FOR_IMPORT)) {
            server.importFromServer(source.getPath());
            // The Android import takes the path of the eventstore.db file inside the source
            // directory, while the server import takes the directory itself.
            android.importFromAndroid(new File(source, "eventstore.db").getPath());
            for (CoreEventStore imported : new CoreEventStore[] {server, android}) {
                assertArrayEquals(new long[] {1, 2}, uids(imported.getEventsById(4, new long[] {1, 2})));
                assertEquals("ext", imported.getExternalFileId(4, fileId(1)).getExternalId());
                // store received the same fill for plan 4, and deleteEvent leaves its archive and
                // file system versions untouched, so it serves as the reference.
                assertTrue(CoreArchiveFileVersion.areEqual(
                        store.getArchiveFileVersion(4, fileId(1)), imported.getArchiveFileVersion(4, fileId(1))));
                assertTrue(CoreFileSystemFileVersion.areEqual(
                        store.getFSFileVersion(4, fileId(2)), imported.getFSFileVersion(4, fileId(2))));
            }
            // Importing the same source a second time must leave the event count at 2 rather than
            // doubling it.
            server.importFromServer(source.getPath());
            assertEquals(2, server.getEventCount(4));
            assertFailsWith(ErrorType.NotAvailable, () -> server.importFromServer(new File(source, "none").getPath()));
        }
    }
}
