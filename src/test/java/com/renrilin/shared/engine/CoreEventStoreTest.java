/*
 * Checks the event store's locking, read-only mode, event round trips, batch insert with and
 * without replacement, counts, and criteria queries, each against the store and temporary folder
 * from the test base class. Each test builds its own events and asserts on the uids that come
 * back, so expected arrays list uids in the order the store returns them.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.CipherCode;
import com.renrilin.shared.engine.CoreEnums.ErrorType;
import com.renrilin.shared.engine.CoreEnums.EventClass;
import com.renrilin.shared.engine.CoreEnums.EventOrder;
import com.renrilin.shared.engine.CoreEnums.EventStoreFlags;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.UnfulfillableReason;
import java.io.File;
import org.junit.Test;

public class CoreEventStoreTest extends StoreTestSupport {

    /**
     * A store that already holds the lock gets it again even with a zero wait, while a second
     * store on the same directory is refused until the first unlocks.
     */
    @Test
    public void lockIsExclusiveAcrossStoresOnOneDirectory() throws Exception {
        String dir = folder.newFolder().getPath();
        try (CoreEventStore first = new CoreEventStore(dir); CoreEventStore second = new CoreEventStore(dir)) {
            assertTrue(first.tryLock(100));
            assertTrue(first.tryLock(0));
            assertFalse(second.tryLock(100));
            first.unlock();
            assertTrue(second.tryLock(100));
        }
    }

    @Test
    public void readonlyStoreRefusesWritesAndNeedsADatabase() throws Exception {
        File dir = folder.newFolder();
        // The writable store is closed before the read-only one opens, so the database exists and
        // holds one event.
        try (CoreEventStore writable = new CoreEventStore(dir.getPath())) {
            writable.insertEvent(event(1, 1, EventType.FileCreated, 10, fileId(1)), false);
        }
        try (CoreEventStore readonly = new CoreEventStore(dir.getPath(), EventStoreFlags.READONLY)) {
            assertEquals(1, readonly.getEventCount(1));
            assertFailsWith(ErrorType.EventStoreIsReadonly,
                    () -> readonly.insertEvent(event(1, 2, EventType.FileCreated, 10, fileId(1)), false));
            assertFailsWith(ErrorType.EventStoreIsReadonly, () -> readonly.deleteEvent(1, 1));
        }
        try {
            // Opening read-only on a directory with no database throws IllegalArgumentException
            // instead of creating one; nothing needs closing because no store is expected.
            new CoreEventStore(new File(dir, "none").getPath(), EventStoreFlags.READONLY);
            fail("a read-only store opened with no database");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void eventRoundTripsWithAndWithoutOptionalFields() throws Exception {
        CoreEvent full = event(7, 42, EventType.FileModified, 1000, fileId(3));
        full.setCreatorUid("creator");
        full.setDeviceGuid(99);
        full.setReceivedFromDeviceGuid(98L);
        full.setPublished(true);
        full.setEncryptionCipherCode(CipherCode.AES_128);
        full.setFulfilledTs(1001L);
        full.setFirstAttemptTs(1002L);
        full.setLastAttemptTs(1003L);
        full.setNumAttempts(4);
        full.setUnfulfillableReason(UnfulfillableReason.FileTooLarge);
        full.setFilePath("/a/b.txt");
        // Zero bytes inside the encrypted path, and a size above the int range two lines down,
        // check that binary data and 64-bit values come back unchanged.
        full.setFileEncryptedPath(new byte[] {0, 1, 2, 0, 3});
        full.setFileType(FileType.File);
        full.setFileNumBytes(5_000_000_000L);
        full.setFileLastModifiedTs(900L);
        full.setFileVersion(3);
        full.setFileMetadataAvailable(false);
        full.setQuickshareUid(5L);
        full.setNumSharedItems(6);
        full.setVersionId(fileId(9));
        full.setNoticeKey("key");
        full.setNoticeData("data");
        full.setEncryptedInternalPayload(new byte[0]);
        full.setUnencryptedInternalPayloadChecksum(fileId(8));
        store.insertEvent(full, false);
        assertSameEvent(full, store.getEvent(7, 42));

        CoreEvent bare = event(7, 43, EventType.Notice, 1000, null);
        store.insertEvent(bare, false);
        CoreEvent read = store.getEvent(7, 43);
        assertSameEvent(bare, read);
        // Unset optional fields read back as null rather than zero, and a missing uid gives null,
        // whereas deleteEvent on a missing uid throws.
        assertNull(read.getFileId());
        assertNull(read.getNumAttempts());
        assertNull(store.getEvent(7, 44));
    }

    @Test
    public void batchInsertReportsTheDuplicateAndStoresTheRest() throws Exception {
        store.insertEvent(event(1, 2, EventType.FileCreated, 20, fileId(1)), false);
        CoreEvent[] batch = {
            event(1, 1, EventType.FileCreated, 10, fileId(1)),
            event(1, 2, EventType.FileModified, 20, fileId(1)),
            event(1, 3, EventType.FileDeleted, 30, fileId(1)),
        };
        // Uid 2 already exists, so with replacement off only item index 1 fails and items 0 and 2
        // are still stored; the stored uid 2 keeps its original type.
        CoreFailedEventStoreOperation[] failed = store.insertEvents(batch, false);
        assertEquals(1, failed.length);
        assertEquals(1, failed[0].itemIndex);
        assertEquals(ErrorType.StmtExecuteError, failed[0].exception.code);
        // Results come back in uid order, not request order, and the unknown uid 77 is skipped.
        assertArrayEquals(new long[] {1, 2, 3}, uids(store.getEventsById(1, new long[] {3, 1, 2, 77})));
        assertEquals(EventType.FileCreated, store.getEvent(1, 2).getEventType());

        // With replacement on, the same batch succeeds and overwrites uid 2 in place, so the count
        // stays 3.
        assertEquals(0, store.insertEvents(batch, true).length);
        assertEquals(EventType.FileModified, store.getEvent(1, 2).getEventType());
        assertEquals(3, store.getEventCount(1));
        assertEquals(2, store.getEventCountByType(1, new EventType[] {EventType.FileCreated, EventType.FileDeleted}));
        // An empty type list counts nothing rather than lifting the filter.
        assertEquals(0, store.getEventCountByType(1, new EventType[0]));
        assertTrue(store.hasEvents(1));
        assertFalse(store.hasEvents(2));
        store.deleteEvent(1, 2);
        assertEquals(2, store.getEventCount(1));
    }

    @Test
    public void criteriaSelectOrderAndPage() throws Exception {
        // Even i is FileModified on fileId(0) and odd i is Notice on fileId(1); timestamps are 100
        // times i, alice creates 1 to 3, 3 to 6 are published and only 6 is fulfilled.
        for (int i = 1; i <= 6; i++) {
            CoreEvent e = event(1, i, i % 2 == 0 ? EventType.FileModified : EventType.Notice, 100 * i, fileId(i % 2));
            e.setCreatorUid(i < 4 ? "alice" : "bob");
            e.setPublished(i > 2);
            e.setFileLastModifiedTs(10L * i);
            if (i == 6) {
                e.setFulfilledTs(1L);
            }
            store.insertEvent(e, false);
        }
        // Same uid and type in plan 2, so the plan filter must leave it out.
        store.insertEvent(event(2, 4, EventType.FileModified, 400, fileId(0)), false);

        CoreEventCriteria criteria = new CoreEventCriteria();
        criteria.setPlanUid(1L);
        criteria.setEventTypes(new EventType[] {EventType.FileModified, EventType.Notice});
        criteria.setMinEventTs(200L);
        criteria.setMaxEventTs(600L);
        criteria.setOrder(EventOrder.REVERSE_CHRONOLOGICAL);
        criteria.setMaxResults(3L);
        // Both timestamp bounds are inclusive, so 200 to 600 keeps uids 2 to 6; reverse order with
        // at most 3 results leaves 6, 5, 4, and the count obeys the same limit.
        assertArrayEquals(new long[] {6, 5, 4}, uids(store.getEventsByCriteria(criteria)));
        assertEquals(3, store.getEventCountByCriteria(criteria));
        criteria.setOffset(3L);
        assertArrayEquals(new long[] {3, 2}, uids(store.getEventsByCriteria(criteria)));
        assertEquals(2, store.getEventCountByCriteria(criteria));

        CoreEventCriteria fields = new CoreEventCriteria();
        fields.setPlanUid(1L);
        fields.setFileId(fileId(0));
        fields.setEventClasses(new EventClass[] {EventClass.PlanFileEvent});
        fields.setPublished(true);
        fields.setFulfilled(false);
        fields.setMinEventUid(2L);
        fields.setMaxEventUid(6L);
        fields.setMinFileLastModifiedTs(20L);
        fields.setMaxFileLastModifiedTs(60L);
        fields.setOrder(EventOrder.CHRONOLOGICAL);
        // fileId(0) keeps the even uids 2, 4 and 6, published drops 2, and the fulfilled flag then
        // picks 4 or 6.
        assertArrayEquals(new long[] {4}, uids(store.getEventsByCriteria(fields)));
        fields.setFulfilled(true);
        assertArrayEquals(new long[] {6}, uids(store.getEventsByCriteria(fields)));

        CoreEventCriteria text = new CoreEventCriteria();
        text.setCreatorUid("al%");
        text.setWhere("event_uid <> 2");
        // The creator pattern uses % as a wildcard, matching alice's uids 1 to 3, and the where
        // text is raw SQL that excludes uid 2.
        assertArrayEquals(new long[] {1, 3}, uids(store.getEventsByCriteria(text)));
        text.setEventTypes(new EventType[0]);
        assertEquals(0, store.getEventsByCriteria(text).length);
        assertEquals(0, store.getEventCountByCriteria(text));

        CoreEventCriteria bad = new CoreEventCriteria();
        bad.setWhere("this is not sql");
        // The where text is compiled into the statement, so invalid SQL fails at prepare time.
        assertFailsWith(ErrorType.StmtPrepareError, () -> store.getEventsByCriteria(bad));
    }

    @Test
    public void missingEventIsNotAvailable() {
        assertFailsWith(ErrorType.NotAvailable, () -> store.deleteEvent(1, 12345));
    }
}
