/*
 * Base for the store tests: before each test JUnit opens a new CoreEventStore in a fresh directory
 * from the TemporaryFolder rule, and afterwards it closes the store, while the rule removes the
 * directory. Static helpers build file ids and events, compare events and check failures by
 * ErrorType.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.ErrorType;
import com.renrilin.shared.engine.CoreEnums.EventType;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A store on a temporary directory, and the events and ids the store tests are made of. */
public abstract class StoreTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This field is reassigned before every test, so no test sees another test's data.
     */
    protected CoreEventStore store;

    @Before
    public void openStore() throws IOException {
        store = new CoreEventStore(folder.newFolder().getPath());
    }

    @After
    public void closeStore() {
        store.close();
    }

    /**
     * Only bytes 0 and 15 are set, so fileId(1) and fileId(2) differ only in the last byte; n is
     * cut to a byte, so fileId(1) equals fileId(257).
     */
    static byte[] fileId(int n) {
        byte[] id = new byte[16];
        id[0] = 1;
        id[15] = (byte) n;
        return id;
    }

    static CoreEvent event(long planUid, long eventUid, EventType type, long eventTs, byte[] fileId) {
        CoreEvent event = new CoreEvent();
        event.setPlanUid(planUid);
        event.setEventUid(eventUid);
        event.setEventType(type);
        event.setEventTs(eventTs);
        event.setFileId(fileId);
        return event;
    }

    static long[] uids(CoreEvent[] events) {
        return Arrays.stream(events).mapToLong(CoreEvent::getEventUid).toArray();
    }

    /** Compares every getter of two events. */
    static void assertSameEvent(CoreEvent expected, CoreEvent actual) throws Exception {
        for (Method getter : CoreEvent.class.getMethods()) {
            // Only getters declared on CoreEvent itself are compared, so getClass is skipped;
            // deepEquals compares array values such as the file id by content.
            if (getter.getName().startsWith("get") && getter.getDeclaringClass() == CoreEvent.class) {
                assertTrue(getter.getName(), Objects.deepEquals(getter.invoke(expected), getter.invoke(actual)));
            }
        }
    }

    interface StoreCall {
        void run() throws SharedCoreException;
    }

    static void assertFailsWith(ErrorType code, StoreCall call) {
        try {
            call.run();
            // fail throws an AssertionError, not a SharedCoreException, so it passes through the
            // catch when the call did not fail.
            fail("expected " + code);
        } catch (SharedCoreException e) {
            assertEquals(e.getMessage(), code, e.code);
        }
    }
}
