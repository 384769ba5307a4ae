/*
 * Checks the per-file, boundary-window and detection-range queries against one fixed set of events
 * inserted before each test, including a plan 2 event on file A that no plan 1 query may return.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEventStore.EventIdTimestampPair;
import org.junit.Before;
import org.junit.Test;

public class EventNavigationTest extends StoreTestSupport {

    private static final byte[] A = fileId(1);
    private static final byte[] B = fileId(2);

    /** In plan 1, (event_ts, event_uid): file A (100,1) (300,2) (200,3), a detection on A (400,5);
     * file B (150,6) (500,7) (150,9); detections (450,10) (120,11). Plan 2 has (50,8) on A. */
    @Before
    public void insertEvents() throws Exception {
        store.insertEvents(new CoreEvent[] {
            event(1, 1, EventType.FileCreated, 100, A),
            event(1, 2, EventType.FileModified, 300, A),
            event(1, 3, EventType.FileModified, 200, A),
            event(1, 5, EventType.DetectionFileOpened, 400, A),
            event(1, 6, EventType.FileCreated, 150, B),
            event(1, 7, EventType.FileDeleted, 500, B),
            event(1, 9, EventType.FileModified, 150, B),
            event(1, 10, EventType.DetectionRuleMatch, 450, null),
            event(1, 11, EventType.DetectionDeviceAppeared, 120, null),
            event(2, 8, EventType.FileModified, 50, A),
        }, false);
    }

    @Test
    public void perFileCallsTellCanonicalFromLatest() throws Exception {
        // A limit of 3 keeps file A's first three uids; -1 lifts the limit and adds detection
        // event 5, which carries A's id.
        assertArrayEquals(new long[] {1, 2, 3}, uids(store.getEventsForFile(1, A, 3)));
        assertArrayEquals(new long[] {1, 2, 3, 5}, uids(store.getEventsForFile(1, A, -1)));
        // Canonical follows the largest uid among file events and latest the largest timestamp:
        // for A, uid 3 beats uid 2, yet uid 2 at 300 is latest, and detection 5 is picked by
        // neither.
        assertEquals(3, store.getCanonicalEventByFileId(1, A).getEventUid());
        assertEquals(2, store.getLatestFileEvent(1, A).getEventUid());
        assertEquals(9, store.getCanonicalEventByFileId(1, B).getEventUid());
        assertEquals(7, store.getLatestFileEvent(1, B).getEventUid());
        assertNull(store.getCanonicalEventByFileId(1, fileId(3)));
        assertNull(store.getLatestFileEvent(3, A));
        // Unknown ids are skipped and results come in uid order, not request order.
        assertArrayEquals(new long[] {3, 9}, uids(store.getCanonicalEventsByFileIds(1, new byte[][] {B, fileId(3), A})));
        assertArrayEquals(new long[] {3, 9}, uids(store.getCanonicalFileEvents(1, 0, 10)));
        // A second argument of 3 drops file A's canonical uid 3, leaving 9; a third argument of 1
        // keeps only uid 3.
        assertArrayEquals(new long[] {9}, uids(store.getCanonicalFileEvents(1, 3, 10)));
        assertArrayEquals(new long[] {3}, uids(store.getCanonicalFileEvents(1, 0, 1)));
    }

    @Test
    public void boundaryWindowsCompareTimestampThenUid() throws Exception {
        // Ordered by timestamp then uid, the window from (150,6) to (400,5) includes the upper
        // boundary but not the lower, so descending gives 5, 2, 3, 9, and a limit of 3 stops at 3.
        assertArrayEquals(new long[] {5, 2, 3}, uids(store.getEventsBetweenBoundariesDescending(1, 150, 400, 6, 5, 3)));
        assertArrayEquals(new long[] {5, 2, 3, 9}, uids(store.getEventsBetweenBoundariesDescending(1, 150, 400, 6, 5, -1)));
        // Pairs walk the same window upward from the lower boundary, so the first three are 9, 3,
        // 2.
        EventIdTimestampPair[] pairs = store.getEventIdTimestampPairsBetweenBoundaries(1, 150, 400, 6, 5, 3);
        assertEquals(3, pairs.length);
        long[][] expected = {{9, 150}, {3, 200}, {2, 300}};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals(expected[i][0], pairs[i].eventId);
            assertEquals(expected[i][1], pairs[i].timestamp);
        }
        assertEquals(0, store.getEventIdTimestampPairsBetweenBoundaries(1, 500, 600, 7, 100, 10).length);
    }

    @Test
    public void detectionEventsInRangeWithListedTypes() throws Exception {
        EventType[] deleted = {EventType.FileDeleted};
        // Up to timestamp 450 inclusive, detection events plus the listed FileDeleted type give
        // 11, 5, 10 in timestamp order; FileDeleted event 7 at 500 is left out.
        assertArrayEquals(new long[] {11, 5, 10}, uids(store.getDetectionEventsInRange(1, deleted, null, 450L, null, 100, 0)));
        assertArrayEquals(new long[] {10, 7}, uids(store.getDetectionEventsInRange(1, deleted, 120L, null, 2L, 10, 1)));
        // Changing only the sixth argument from 10 to 9 drops uid 10.
        assertArrayEquals(new long[] {7}, uids(store.getDetectionEventsInRange(1, deleted, 120L, null, 2L, 9, 1)));
        assertArrayEquals(new long[] {11, 5, 10}, uids(store.getDetectionEventsInRange(1, new EventType[0], null, null, null, 100, 0)));
    }
}
