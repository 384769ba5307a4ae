/*
 * Static guards that throw unchecked exceptions instead of returning a status; each nullable
 * variant accepts null but length-checks any non-null array.
 */
package com.renrilin.shared.engine;

class SafetyChecks {
    static void validateNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    static void validateArgument(boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Comparing length against array.length - offset, rather than adding offset + length, keeps
     * large longs from overflowing; e.g. a 10-byte array with offset 4 accepts lengths 0 through
     * 6.
     */
    static void validateByteArrayBounds(byte[] array, long offset, long length) {
        if (length < 0 || offset < 0 || offset > array.length || length > array.length - offset) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    static void validateObjectArray(Object[] array) {
        validateNotNull(array);
        for (int i = 0; i < array.length; ++i) {
            validateNotNull(array[i]);
        }
    }

    static void validateFileId(byte[] id) {
        validateArgument(id.length == EventStoreJNA.FILE_ID_LENGTH);
    }

    static void validateNullableFileId(byte[] id) {
        if (id != null) {
            validateFileId(id);
        }
    }

    /**
     * A null element throws NullPointerException at ids[i].length, not IllegalArgumentException.
     */
    static void validateFileIds(byte[][] ids) {
        for (int i = 0; i < ids.length; ++i) {
            validateFileId(ids[i]);
        }
    }

    static void validateVersionId(byte[] id) {
        validateArgument(id.length == EventStoreJNA.VERSION_ID_LENGTH);
    }

    static void validateNullableVersionId(byte[] id) {
        if (id != null) {
            validateVersionId(id);
        }
    }

    static void validateSHA256Checksum(byte[] checksum) {
        validateArgument(checksum.length == EventStoreJNA.SHA256_CHECKSUM_LENGTH);
    }

    static void validateNullableSHA256Checksum(byte[] checksum) {
        if (checksum != null) {
            validateSHA256Checksum(checksum);
        }
    }
}
