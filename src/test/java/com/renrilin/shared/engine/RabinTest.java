/*
 * Checks the content-defined blocker Rabin: block sizes stay within its bounds, block ends do not
 * depend on how the bytes are split across pushes, inserted bytes only move nearby ends,
 * incremental pushing finds the same ends, and reset clears state. Each test opens two blockers in
 * try-with-resources and compares one against the other as reference.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class RabinTest {

    /**
     * The fixed seed yields the same bytes on every run, so the block ends being compared are
     * reproducible.
     */
    private static byte[] randomBytes(int length, long seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Pushes data in pieces of the given size and returns the block ends as offsets into the whole data. */
    private static List<Long> endsInPieces(Rabin rabin, byte[] data, int piece) {
        List<Long> ends = new ArrayList<>();
        for (int start = 0; start < data.length; start += piece) {
            byte[] chunk = Arrays.copyOfRange(data, start, Math.min(data.length, start + piece));
            // pushBytes reports ends relative to the chunk just pushed, so the chunk's start is
            // added; the blocker keeps its state between calls, so a block may span two chunks.
            for (long end : rabin.pushBytes(chunk)) {
                ends.add(start + end);
            }
        }
        return ends;
    }

    @Test
    public void fileBlockerKeepsBlockSizesAndIgnoresPushBoundaries() {
        // With 1 << 20 = 1,048,576 bytes and 100,000-byte pieces there are 11 pushes, the last one
        // of 48,576 bytes.
        byte[] data = randomBytes(1 << 20, 1);
        try (Rabin pieces = Rabin.create_file_blocker(); Rabin whole = Rabin.create_file_blocker()) {
            List<Long> ends = endsInPieces(pieces, data, 100_000);
            assertTrue(ends.size() > 3);
            long previous = 0;
            for (long end : ends) {
                // previous starts at 0, so the first block is measured from the start of the data.
                assertTrue(end - previous >= pieces.getMinBlockSize());
                assertTrue(end - previous <= pieces.getMaxBlockSize());
                previous = end;
            }
            // A single push of all the data must give the same ends, so boundaries depend only on
            // content.
            assertEquals(ends, endsInPieces(whole, data, data.length));
        }
    }

    @Test
    public void insertedBytesShiftLaterBlockEnds() {
        byte[] data = randomBytes(200_000, 2);
        // The result is the first 1000 bytes, then 37 bytes of value 7, then the remaining 199,000
        // original bytes.
        byte[] inserted = new byte[data.length + 37];
        System.arraycopy(data, 0, inserted, 0, 1000);
        System.arraycopy(data, 1000, inserted, 1037, data.length - 1000);
        Arrays.fill(inserted, 1000, 1037, (byte) 7);
        try (Rabin a = Rabin.create_event_blocker(false, 2048, 32); Rabin b = Rabin.create_event_blocker(false, 2048, 32)) {
            long[] original = a.pushBytes(data);
            long[] shifted = b.pushBytes(inserted);
            assertTrue(original.length > 20);
            List<Long> expected = new ArrayList<>();
            for (long end : original) {
                expected.add(end + 37);
            }
            List<Long> actual = new ArrayList<>();
            for (long end : shifted) {
                actual.add(end);
            }
            // The first five ends are dropped because ends near the insertion may change; every
            // later original end must reappear 37 bytes further on, so an end at 5000 is expected
            // at 5037.
            List<Long> tail = expected.subList(5, expected.size());
            assertEquals(tail, actual.subList(actual.size() - tail.size(), actual.size()));
        }
    }

    @Test
    public void incrementalPushFindsTheSameEnds() {
        byte[] data = randomBytes(100_000, 3);
        try (Rabin whole = Rabin.create_event_blocker(false, 1024, 16);
             Rabin incremental = Rabin.create_event_blocker(false, 1024, 16)) {
            long[] expected = whole.pushBytes(data);
            List<Long> ends = new ArrayList<>();
            long offset = 0;
            Rabin.PushResult result;
            // pushBytesIncremental takes the whole array and a start offset, returns null once no
            // further boundary is found, and gives boundaryOffset as an absolute position, with
            // bytesProcessed as the distance from offset.
            while ((result = incremental.pushBytesIncremental(data, offset)) != null) {
                assertEquals(result.boundaryOffset - offset, result.bytesProcessed);
                ends.add(result.boundaryOffset);
                offset = result.boundaryOffset;
            }
            assertArrayEquals(expected, ends.stream().mapToLong(Long::longValue).toArray());
            // Starting at the very end of the data leaves nothing to scan, so null is expected.
            assertNull(incremental.pushBytesIncremental(data, data.length));
        }
    }

    @Test
    public void resetStartsOverLikeAFreshBlocker() {
        byte[] data = randomBytes(50_000, 4);
        try (Rabin used = Rabin.create_event_blocker(true); Rabin fresh = Rabin.create_event_blocker(true)) {
            // Pushing 3,333 bytes leaves partial state, which reset must clear before both
            // blockers see the same data.
            used.pushBytes(randomBytes(3_333, 5));
            used.reset();
            assertArrayEquals(fresh.pushBytes(data), used.pushBytes(data));
        }
    }
}
