package com.renrilin.shared.engine;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

class RabinJNA {
    static {
        // Binds the native methods below to the c42core library when the class loads; a missing
        // library fails here.
        JNAUtil.register(RabinJNA.class, "c42core");
    }

    /**
     * Typed wrapper over a native pointer, so a rabin handle cannot be passed where another
     * pointer type is expected.
     */
    public static class c42_rabin_t extends PointerType {
        // type-safe pointer
        c42_rabin_t(Pointer p) {
            super(p);
        }

        /**
         * No-argument constructor lets JNA build the type when it is returned from a native call.
         */
        public c42_rabin_t() {
            super();
        }
    }

    /**
     * Creates a rabin blocker with the correct settings for blocking up files
     */
    static native c42_rabin_t c42_rabin_create_file_blocker();

    /**
     * Creates a rabin blocker with the correct settings for blocking up events
     *
     * @param generate_checksum
     *            whether or not the checksums should be generated and inserted into the results
     */
    static native c42_rabin_t c42_rabin_create_event_blocker(boolean generate_checksum);

    // using long for function args because that corresponds with native size_t argument
    static native c42_rabin_t c42_rabin_create_event_blocker_with_test_params(boolean generate_checksum,
            long avgBlockSize, long hashWindowSize);

    /**
     * Destroys a rabin blocker. Passing NULL will result in undefined behavior.
     */
    static native void c42_rabin_destroy(c42_rabin_t jnaRabin);

    /**
     * Resets the rabin instance and the underlying rollover detection without changing settings.
     */
    static native void c42_rabin_reset(c42_rabin_t jnaRabin);

    /**
     * Pushes the first 'length' bytes of dataToPush into the blocker. The block end offsets are written to resultsOut
     * and their count to resultsCountOut; the offsets must be freed with c42_rabin_free_offsets.
     */
    static native void c42_rabin_push_bytes(c42_rabin_t jnaRabin, byte[] dataToPush, long length,
            PointerByReference resultsOut, LongByReference resultsCountOut);

    /**
     * Frees the offsets previously returned from c42_rabin_push_bytes.
     */
    static native void c42_rabin_free_offsets(c42_rabin_t jnaRabin, Pointer offsets);

    /**
     * Returns true if a rollover has been found, false otherwise. bytesProcessed is the amount of bytes that were
     * consumed from the buffer.
     */
    static native boolean c42_rabin_push_bytes_incremental(c42_rabin_t jnaRabin, byte[] buffer, long offset,
            long maxLength, LongByReference bytesProcessed, LongByReference rolloverOffsetOut);

    /**
     * Returns the minimum block size used by this instance.
     */
    static native int c42_rabin_get_min_block_size(c42_rabin_t jnaRabin);

    /**
     * Returns the average block size, as requested in the create call and not adjusted for minimum block size.
     */
    static native int c42_rabin_get_avg_block_size(c42_rabin_t jnaRabin);

    /**
     * Returns the maximum block size used by this instance.
     */
    static native int c42_rabin_get_max_block_size(c42_rabin_t jnaRabin);
}
