/*
 * Checks that log messages from the store reach the callback set through Util, limited by the
 * level given to setLogLevel. Each message reaches the callback as the level followed by the text,
 * and restoreLevel puts the static level back to Warn after each test.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.LogLevel;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreLevel() {
        // The level is static, so without this reset later tests would inherit whatever level this
        // test left.
        Util.setLogLevel(LogLevel.Warn);
    }

    @Test
    public void nativeMessagesReachTheCallbackUpToTheLevel() throws Exception {
        List<String> messages = new ArrayList<>();
        Util.setLogCallback((level, message) -> messages.add(level + " " + message));
        String dir = folder.newFolder().getPath();

        Util.setLogLevel(LogLevel.Info);
        new CoreEventStore(dir).close();
        // At Info, opening and closing a store logs exactly two messages, each naming the
        // directory.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("Info ") && messages.get(0).contains(dir));
        assertTrue(messages.get(1), messages.get(1).startsWith("Info ") && messages.get(1).contains(dir));

        messages.clear();
        Util.setLogLevel(LogLevel.Error);
        try (CoreEventStore store = new CoreEventStore(dir)) {
            assertTrue(messages.isEmpty());
            try {
                // Deleting an event that does not exist fails, and at Error level that failure's
                // message is the only message logged.
                store.deleteEvent(1, 1);
                fail();
            } catch (SharedCoreException e) {
                assertEquals(List.of("Error " + e.getMessage()), messages);
            }
            messages.clear();
            Util.setLogLevel(LogLevel.Debug);
            store.getEventCount(1);
            // At Debug, SQL statements are logged, and the count query is the first message.
            assertTrue(messages.toString(), messages.get(0).startsWith("Debug SELECT COUNT(*) FROM events"));
        }
    }
}
