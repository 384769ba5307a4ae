/*
 * Checks how the store tracks delivery of events: attempt counts and retry times, the events it
 * hands out for fulfillment, and fulfilled marks per event, per file and per plan. It also covers
 * unfulfillable reasons and the published flag, reading state back through getEvent or the
 * unfulfilled helper.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.ErrorType;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.UnfulfillableReason;
import com.renrilin.shared.engine.CoreEventStore.CoreEventAndRetryDelay;
import java.util.Arrays;
import org.junit.Test;

public class FulfillmentTest extends StoreTestSupport {

    private static final byte[] A = fileId(1);
    private static final byte[] B = fileId(2);

    /**
     * Asks for every due event in plan 1 with no limit and a current time of 0, returning only the
     * uids.
     */
    private long[] unfulfilled(long[] excluded, Long beforeTs, boolean includePermanent) throws Exception {
        return Arrays.stream(store.getEventsForFulfillment(1, -1, excluded, beforeTs, includePermanent, 0))
                .mapToLong(e -> e.event.getEventUid()).toArray();
    }

    @Test
    public void attemptsRetriesAndFulfillment() throws Exception {
        store.insertEvents(new CoreEvent[] {
            event(1, 1, EventType.FileCreated, 10, B),
            event(1, 2, EventType.FileCreated, 20, A),
            event(1, 3, EventType.FileModified, 30, A),
            event(1, 4, EventType.FileModified, 40, A),
            event(1, 5, EventType.Notice, 50, null),
        }, false);
        // Attempt counts add up to 3 for event 2, the first attempt time keeps 1000 and the last
        // moves to 2000; the final argument is the next retry time.
        store.recordFulfillmentAttempt(1, 2, 1, 1000, 5000);
        store.recordFulfillmentAttempt(1, 2, 2, 2000, 6000);
        store.recordFulfillmentAttempt(1, 3, 1, 1500, 1800);
        CoreEvent attempted = store.getEvent(1, 2);
        assertEquals(Integer.valueOf(3), attempted.getNumAttempts());
        assertEquals(Long.valueOf(1000), attempted.getFirstAttemptTs());
        assertEquals(Long.valueOf(2000), attempted.getLastAttemptTs());

        // At time 1700, with uid 1 excluded and a bound of 2000, event 2 (last tried at 2000)
        // drops out. Event 3, last tried at 1500, stays with a delay of 1800 minus 1700, which is
        // 100; untried events have delay 0.
        CoreEventAndRetryDelay[] due = store.getEventsForFulfillment(1, 10, new long[] {1}, 2000L, false, 1700);
        assertArrayEquals(new long[] {3, 4, 5}, Arrays.stream(due).mapToLong(e -> e.event.getEventUid()).toArray());
        assertArrayEquals(new long[] {100, 0, 0}, Arrays.stream(due).mapToLong(e -> e.retryDelay).toArray());
        CoreEventAndRetryDelay[] all = store.getEventsForFulfillment(1, 2, null, null, false, 1700);
        assertArrayEquals(new long[] {1, 2}, Arrays.stream(all).mapToLong(e -> e.event.getEventUid()).toArray());
        // 6000 minus 1700.
        assertEquals(4300, all[1].retryDelay);

        store.markEventFulfilled(1, 5, 10);
        // Fulfilling event 3 for file A also fulfills the older event 2 on A, but not the newer
        // event 4 or event 1 on file B.
        store.markEventAndOlderFulfilled(1, 3, 20, A, 0);
        assertEquals(Long.valueOf(20), store.getEvent(1, 2).getFulfilledTs());
        assertArrayEquals(new long[] {1, 4}, unfulfilled(null, null, true));
        store.markEventFulfilled(1, 4, 30);
        // Only A's canonical event, uid 4, is reopened.
        store.markCanonicalFileEventUnfulfilled(1, A);
        assertArrayEquals(new long[] {1, 4}, unfulfilled(null, null, true));
        // Reopens every event on A; Notice event 5, which has no file id, stays fulfilled here and
        // after the plan-wide call.
        store.markFileEventsUnfulfilled(1, A);
        assertArrayEquals(new long[] {1, 2, 3, 4}, unfulfilled(null, null, true));
        store.markEventFulfilled(1, 1, 40);
        store.markEventFulfilled(1, 2, 40);
        store.markFileEventsUnfulfilledForPlan(1);
        assertArrayEquals(new long[] {1, 2, 3, 4}, unfulfilled(null, null, true));

        store.resetNumAttempts(1, 2);
        // Resetting sets the count to 0, while resetAllFulfillmentInfo below sets it back to null.
        assertEquals(Integer.valueOf(0), store.getEvent(1, 2).getNumAttempts());
        store.resetAllFulfillmentInfo(1);
        assertArrayEquals(new long[] {1, 2, 3, 4, 5}, unfulfilled(null, 0L, true));
        assertNull(store.getEvent(1, 2).getNumAttempts());
        assertNull(store.getEvent(1, 3).getFirstAttemptTs());
        assertFailsWith(ErrorType.NotAvailable, () -> store.recordFulfillmentAttempt(1, 99, 1, 1, 1));
        assertFailsWith(ErrorType.NotAvailable, () -> store.markEventAndOlderFulfilled(1, 99, 1, A, 0));
    }

    private UnfulfillableReason[] reasons() throws Exception {
        UnfulfillableReason[] reasons = new UnfulfillableReason[4];
        for (int i = 0; i < 4; i++) {
            reasons[i] = store.getEvent(1, i + 1).getUnfulfillableReason();
        }
        return reasons;
    }

    @Test
    public void unfulfillableReasonUpdates() throws Exception {
        String[] paths = {"/docs/a.txt", "/docs/a.txt", "/docs/sub/b.txt", "/other/c.txt"};
        byte[][] files = {A, A, B, fileId(3)};
        for (int i = 0; i < 4; i++) {
            CoreEvent e = event(1, i + 1, EventType.FileModified, 10 * i, files[i]);
            e.setFilePath(paths[i]);
            store.insertEvent(e, false);
        }
        store.updateUnfulfillableReason(1, 1, UnfulfillableReason.FileTooLarge);
        store.updateUnfulfillableReason(1, 2, UnfulfillableReason.TempPendingDependencies);
        assertArrayEquals(new long[] {2, 3, 4}, unfulfilled(null, null, false));
        // Without permanent reasons, FileTooLarge on event 1 hides it, while
        // TempPendingDependencies on event 2 does not.
        assertArrayEquals(new long[] {1, 2, 3, 4}, unfulfilled(null, null, true));
        store.updateUnfulfillableReason(1, 1, null);
        assertNull(store.getEvent(1, 1).getUnfulfillableReason());
        assertFailsWith(ErrorType.NotAvailable, () -> store.updateUnfulfillableReason(1, 99, null));

        store.updateUnfulfillableReason(1, 1, UnfulfillableReason.FileName);
        store.updateUnfulfillableReason(1, 2, UnfulfillableReason.PathChar);
        store.updateUnfulfillableReason(1, 3, UnfulfillableReason.TooManyRetries);
        // Only reasons in the list are rewritten; TooManyRetries on event 3 and the null on event
        // 4 stay.
        store.updateUnfulfillableReasonBulk(1, new UnfulfillableReason[] {UnfulfillableReason.FileName, UnfulfillableReason.PathChar},
                UnfulfillableReason.NotSelected);
        UnfulfillableReason n = UnfulfillableReason.NotSelected;
        assertArrayEquals(new UnfulfillableReason[] {n, n, UnfulfillableReason.TooManyRetries, null}, reasons());

        // The third argument is the reason to replace and the fourth its replacement, with null
        // allowed on either side: A's NotSelected events are cleared and file 3's null becomes
        // BundleFile.
        store.updateUnfulfillableReasonForSingleFile(1, A, UnfulfillableReason.NotSelected, null);
        store.updateUnfulfillableReasonForSingleFile(1, fileId(3), null, UnfulfillableReason.BundleFile);
        assertArrayEquals(new UnfulfillableReason[] {null, null, UnfulfillableReason.TooManyRetries, UnfulfillableReason.BundleFile},
                reasons());

        // Null reasons under /docs/ become PathChar, so events 1 and 2 change; event 3 at
        // /docs/sub/b.txt is inside the tree but keeps TooManyRetries.
        store.updateUnfulfillableReasonForFileTree(1, "/docs/", null, UnfulfillableReason.PathChar);
        UnfulfillableReason p = UnfulfillableReason.PathChar;
        assertArrayEquals(new UnfulfillableReason[] {p, p, UnfulfillableReason.TooManyRetries, UnfulfillableReason.BundleFile},
                reasons());
    }

    @Test
    public void publishing() throws Exception {
        store.insertEvent(event(1, 1, EventType.Notice, 10, null), false);
        store.markEventPublished(1, 1);
        assertTrue(store.getEvent(1, 1).getPublished());
        store.markEventUnpublished(1, 1);
        assertFalse(store.getEvent(1, 1).getPublished());
        assertFailsWith(ErrorType.NotAvailable, () -> store.markEventPublished(1, 2));
    }
}
