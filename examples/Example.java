/*
 * Runs one pass over the library. Native log messages go to standard output, and an event store in
 * the directory named by the first argument is locked, filled with three file events and a file
 * version, then queried back. After that, 300 KiB of seeded random bytes go through a file blocker
 * and two paths are checked against a one-pattern list. Each native object is closed by its own
 * try-with-resources block.
 */
import com.renrilin.shared.engine.CoreEnums.EventOrder;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.LogLevel;
import com.renrilin.shared.engine.CoreEnums.SyncState;
import com.renrilin.shared.engine.CoreEvent;
import com.renrilin.shared.engine.CoreEventCriteria;
import com.renrilin.shared.engine.CoreEventStore;
import com.renrilin.shared.engine.CoreEventStore.CoreEventAndRetryDelay;
import com.renrilin.shared.engine.CoreFileSystemFileVersion;
import com.renrilin.shared.engine.PatternList;
import com.renrilin.shared.engine.Rabin;
import com.renrilin.shared.engine.Util;
import java.util.Arrays;
import java.util.Random;

/**
 * Uses the library's public classes together: an event store in the directory given as the first
 * argument, a Rabin blocker and a pattern list, with the native log printed.
 */
public class Example {

    /**
     * Only the last of the 16 bytes varies, so n is kept modulo 256: fileId(1) and fileId(257)
     * give the same id.
     */
    static byte[] fileId(int n) {
        byte[] id = new byte[16];
        id[15] = (byte) n;
        return id;
    }

    /**
     * Every event built here belongs to plan 1, the plan that the criteria and per-file calls in
     * main ask for.
     */
    static CoreEvent fileEvent(long eventUid, EventType type, long eventTs, int file, String path) {
        CoreEvent event = new CoreEvent();
        event.setPlanUid(1);
        event.setEventUid(eventUid);
        event.setEventType(type);
        event.setEventTs(eventTs);
        event.setFileId(fileId(file));
        event.setFilePath(path);
        return event;
    }

    static String describe(CoreEvent event) {
        return "event " + event.getEventUid() + " " + event.getEventType() + " at " + event.getEventTs() + " " + event.getFilePath();
    }

    public static void main(String[] args) throws Exception {
        Util.setLogCallback((level, message) -> System.out.println("log " + level + ": " + message));
        Util.setLogLevel(LogLevel.Info);

        try (CoreEventStore store = new CoreEventStore(args[0])) {
            System.out.println("lock taken: " + store.tryLock(1000));
            // With false as the second argument, an existing uid is reported in the returned
            // failure array rather than replaced; that array is ignored here.
            store.insertEvents(new CoreEvent[] {
                fileEvent(1, EventType.FileCreated, 1000, 1, "/docs/a.txt"),
                fileEvent(2, EventType.FileCreated, 1500, 2, "/docs/b.txt"),
                fileEvent(3, EventType.FileModified, 2000, 1, "/docs/a.txt"),
            }, false);

            CoreEventCriteria criteria = new CoreEventCriteria();
            criteria.setPlanUid(1L);
            criteria.setOrder(EventOrder.CHRONOLOGICAL);
            for (CoreEvent event : store.getEventsByCriteria(criteria)) {
                System.out.println("by criteria: " + describe(event));
            }
            // File 1 has events 1 and 3, so event 3 is expected, being both the newest by
            // timestamp and the largest uid.
            System.out.println("canonical of a.txt: " + describe(store.getCanonicalEventByFileId(1, fileId(1))));
            // Adds one attempt to event 2, made at 2500 with its next retry at 4000. Given 3000 as
            // the current time, the call below reports a retry delay of 1000 for it and 0 for the
            // unattempted events 1 and 3.
            store.recordFulfillmentAttempt(1, 2, 1, 2500, 4000);
            for (CoreEventAndRetryDelay due : store.getEventsForFulfillment(1, 10, null, null, false, 3000)) {
                System.out.println("to fulfill: " + describe(due.event) + ", retry in " + due.retryDelay);
            }

            CoreFileSystemFileVersion version = new CoreFileSystemFileVersion(1, fileId(1), FileType.File, false, 2000, 2000,
                    12, "/docs/a.txt", null, true, false, fileId(0), 2000, null, null, SyncState.Unsynced);
            store.insertFSFileVersion(version, false);
            CoreFileSystemFileVersion read = store.getFSFileVersion(1, fileId(1));
            System.out.println("file version: " + read.getPath() + ", " + read.getNumBytes() + " bytes, " + read.getSyncState()
                    + ", same as stored: " + CoreFileSystemFileVersion.areEqual(version, read));
            store.unlock();
        }

        byte[] data = new byte[300 * 1024];
        // A fixed seed gives the same bytes, and so the same printed block ends, on every run.
        new Random(42).nextBytes(data);
        try (Rabin rabin = Rabin.create_file_blocker()) {
            System.out.println("block ends of 300 KiB: " + Arrays.toString(rabin.pushBytes(data)));
        }

        try (PatternList temporary = new PatternList()) {
            // The pattern is a regular expression anchored at the end, so /docs/a.txt.tmp matches
            // and /docs/a.txt does not.
            temporary.addPattern("\\.tmp$");
            for (String path : new String[] {"/docs/a.txt", "/docs/a.txt.tmp"}) {
                System.out.println("temporary " + path + ": " + temporary.matches(path));
            }
        }
    }
}
