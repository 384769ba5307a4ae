/*
 * Turns a native error struct into a checked exception holding its message and error type.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.EventStoreJNA.c42_eventstore_error;
import com.sun.jna.Pointer;

/**
 * Exception thrown by shared core code if it fails.
 */
public class SharedCoreException extends Exception {

    private static final long serialVersionUID = 3804505537809227535L;

    /**
     * The type of error that occurred.
     */
    public final CoreEnums.ErrorType code;

    SharedCoreException(c42_eventstore_error jnaErr) {
        // Reads the struct by raw byte offsets (code int at 0, length int at 4, message bytes from
        // 8) and decodes with the default charset.
        super(new String(jnaErr.getPointer().getByteArray(8/*offsetof(msg)*/, jnaErr.getPointer().getInt(4/*offsetof(len)*/))));
        code = CoreEnums.ErrorType.fromInt(jnaErr.getPointer().getInt(0/*offsetof(code)*/));
    }

    static void throwIfError(c42_eventstore_error err) throws SharedCoreException {
        if (err != null && (err.getPointer() != Pointer.NULL)) {
            try {
                // The finally block frees the native error only after the constructor has copied
                // its fields.
                throw new SharedCoreException(err);
            } finally {
                EventStoreJNA.c42_eventstore_error_destroy(err);
            }
        }
    }

}
