package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.SafetyChecks.validateArgument;
import static com.renrilin.shared.engine.SafetyChecks.validateByteArrayBounds;

import com.renrilin.shared.engine.RabinJNA.c42_rabin_t;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Java class that wraps c42_rabin, a rabin blocker implemented in C/C++.
 */
public class Rabin extends BaseJNAWrapper<c42_rabin_t> {

    private Rabin(c42_rabin_t jnaRabin) {
        super(jnaRabin);
    }

    /**
     * Creates a rabin blocker for file blocking.
     */
    public static Rabin create_file_blocker() {
        return new Rabin(RabinJNA.c42_rabin_create_file_blocker());
    }

    /**
     * Creates a rabin blocker for event blocking.
     *
     * @param generate_checksum
     *            true or false, indicating whether or not this blocker should generate SHA256 checksums for the blocks.
     */
    public static Rabin create_event_blocker(boolean generate_checksum) {
        return new Rabin(RabinJNA.c42_rabin_create_event_blocker(generate_checksum));
    }

    /**
     * Highly controlled creation method meant for unit testing purposes
     */
    public static Rabin create_event_blocker(boolean generate_checksum, int avgBlockSize, int hashWindowSize) {
        // Both sizes must be positive before they reach native code, where they are widened to
        // long for size_t.
        validateArgument(avgBlockSize > 0);
        validateArgument(hashWindowSize > 0);
        return new Rabin(RabinJNA.c42_rabin_create_event_blocker_with_test_params(generate_checksum, avgBlockSize,
                hashWindowSize));
    }

    /**
     * Called by the base wrapper with the native handle it holds; this releases that handle.
     */
    @Override
    public void _destroy(c42_rabin_t obj) {
        RabinJNA.c42_rabin_destroy(obj);
    }

    /**
     * Resets any progress on the expected block size. Calling this method will cause the very next consumed block to
     * have a block size as small as {@link #getMinBlockSize()}.
     */
    public void reset() {
        RabinJNA.c42_rabin_reset(getObj());
    }

    /**
     * Push a buffer of bytes into the Rabin blocker. The entire array is used.
     *
     * Returns the raw offsets where blocks end.
     */
    public long[] pushBytes(byte[] data) {
        return pushBytes(data, data.length);
    }

    /**
     * Push the first 'length' bytes in the given array into the Rabin blocker.
     *
     * Returns the raw offsets where blocks end.
     */
    public long[] pushBytes(byte[] data, int length) {
        // Checked here because the native call trusts 'length'; a length past the array end throws
        // before any native memory is touched.
        validateByteArrayBounds(data, 0, length);

        PointerByReference unmanagedOffsets = new PointerByReference();
        LongByReference offsetCountResult = new LongByReference();
        // The native side allocates the offsets array and reports its length through these two
        // out-parameters; nothing is read before the call returns.
        RabinJNA.c42_rabin_push_bytes(getObj(), data, length, unmanagedOffsets, offsetCountResult);

        try {
            // Copies the native longs into a Java array so the native buffer can be freed right
            // after. The count is narrowed to int, which caps one call's result at
            // Integer.MAX_VALUE offsets.
            return unmanagedOffsets.getValue().getLongArray(0, (int) offsetCountResult.getValue());
        } finally {
            RabinJNA.c42_rabin_free_offsets(getObj(), unmanagedOffsets.getValue());
        }
    }

    /**
     * Immutable pair of counts from one incremental push.
     */
    public static class PushResult {
        public final long bytesProcessed;
        public final long boundaryOffset;

        public PushResult(long bytesProcessed, long boundaryOffset) {
            this.bytesProcessed = bytesProcessed;
            this.boundaryOffset = boundaryOffset;
        }
    }

    /**
     * Push some bytes through the rabin blocker if they haven't already gone through. Bounded by the bytes following
     * 'offset' up to the end of the buffer. Will stop pushing bytes once a block split indication occurs.
     *
     * returns an offset where the block ends and how many bytes were consumed by the rabin blocker. Remember, the
     * rollover point will be inhibited for the first {@link #getMinBlockSize()} bytes.
     *
     * returns null if the rollover was not found.
     */
    public PushResult pushBytesIncremental(byte[] buffer, long offset) {
        // The span checked is offset to the end of the array, the same span handed to native code.
        // An offset equal to buffer.length passes and pushes zero bytes.
        validateByteArrayBounds(buffer, offset, buffer.length - offset);

        LongByReference bytesProcessedRef = new LongByReference();
        LongByReference rolloverOffsetRef = new LongByReference();
        // The offset is passed separately rather than slicing the array, so no copy of the tail is
        // made. The returned offsets are reported by native code, not adjusted here.
        if (RabinJNA.c42_rabin_push_bytes_incremental(getObj(), buffer, offset, buffer.length - offset,
                bytesProcessedRef, rolloverOffsetRef)) {
            return new PushResult(bytesProcessedRef.getValue(), rolloverOffsetRef.getValue());
        } else {
            // No rollover in the remaining bytes; callers must handle null rather than a result
            // with zero values.
            return null;
        }
    }

    /**
     * @return the minimum block size (in bytes) that will result from this rabin blocker.
     */
    public int getMinBlockSize() {
        return RabinJNA.c42_rabin_get_min_block_size(getObj());
    }

    /**
     * @return the requested average block size (in bytes). Note that blocks will actually have a size larger than
     *         {@link #getMinBlockSize()}.
     */
    public int getAvgBlockSize() {
        return RabinJNA.c42_rabin_get_avg_block_size(getObj());
    }

    /**
     * @return the maximum block size (in bytes) that will result from this rabin blocker.
     */
    public int getMaxBlockSize() {
        return RabinJNA.c42_rabin_get_max_block_size(getObj());
    }
}
