package com.renrilin.shared.engine;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

class UtilJNA {
    static {
        // Registers the native methods with the c42core library when the class loads.
        JNAUtil.register(UtilJNA.class, "c42core");
    }

    /**
     * Callback for receiving log messages.
     */
    interface C42LogCallback extends Callback {
        /**
         * Called from native code; userData is whatever pointer was passed at registration, here
         * always null.
         */
        public void callback(int level, String message, Pointer userData);
    }

    /**
     * Sets the log level.
     */
    static native void c42_util_set_log_level(int logLevelInt);

    /**
     * Sets the callback for log messages. If no callback is set, log messages will be dumped to stderr but will not go
     * anywhere else. NOTE: You MUST keep a reference to the passed in callback while it is marked as the current
     * callback. JNA DOES NOT enforce this for us.
     */
    static native void c42_util_set_log_callback(C42LogCallback callback, Pointer userData);
}
