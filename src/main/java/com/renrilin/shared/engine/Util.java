package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.SafetyChecks.validateNotNull;

import com.renrilin.shared.engine.CoreEnums.LogLevel;
import com.sun.jna.Pointer;

/**
 * Java class that wraps utility c apis.
 */
public class Util {

    public interface LogCallback {
        /**
         * Callback for receiving log messages.
         */
        public void handleLogMessage(LogLevel level, String message);
    }

    /**
     * Sets the log level.
     */
    public static void setLogLevel(LogLevel level) {
        validateNotNull(level);
        UtilJNA.c42_util_set_log_level(level.getValue());
    }

    // Keep track of this, since JNA doesn't seem to.
    private static UtilJNA.C42LogCallback currentJNACallback;

    /**
     * Sets the callback for log messages. If no callback is set, log messages will be dumped to stderr but will not go
     * anywhere else.
     */
    public static synchronized void setLogCallback(final LogCallback callback) {
        validateNotNull(callback);

        UtilJNA.C42LogCallback jnaCallback = new UtilJNA.C42LogCallback() {
            @Override
            public void callback(int level, String message, Pointer userData) {
                callback.handleLogMessage(LogLevel.fromInt(level), message);
            }
        };

        // Native code keeps only a raw pointer to the callback; the reference stored next prevents
        // it from being garbage collected while current.
        UtilJNA.c42_util_set_log_callback(jnaCallback, null);
        // Replacing this field drops the previous callback, which native code no longer uses after
        // the call above.
        currentJNACallback = jnaCallback;
    }
}
