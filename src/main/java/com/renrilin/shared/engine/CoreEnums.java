/*
 * Integer-coded enums and bit flags shared with the native event store, where each constant
 * carries a fixed numeric code read back through getValue. Every fromInt turns a code back into a
 * constant by indexing the values() array, so it only works while codes match declaration order.
 * All except FileType's throw ArrayIndexOutOfBoundsException for a code outside the table.
 * EventStoreFlags is the exception to the enum pattern: it holds plain int bits meant to be ORed
 * together.
 */
package com.renrilin.shared.engine;

import java.util.EnumSet;

public class CoreEnums {
    /**
     * Codes run 1 through 17 in declaration order, so the ordinal is always the code minus one.
     */
    public enum EventType {
        Notice(1),
        FileCreated(2),
        FileModified(3),
        FileDeleted(4),
        QuickShareCreated(5),
        QuickShareModified(6),
        QuickShareDeleted(7),
        DetectionDeviceAppeared(8),
        DetectionDeviceDisappeared(9),
        DetectionDeviceFileActivity(10),
        DetectionDeviceScanResult(11),
        DetectionPersonalCloudFileActivity(12),
        DetectionPersonalCloudScanResult(13),
        DetectionRestoreJob(14),
        DetectionRestoreFile(15),
        DetectionFileOpened(16),
        DetectionRuleMatch(17);

        private final int value;

        EventType(int value) {
            this.value = value;
        }

        /**
         * Subtracts one because codes start at 1 while ordinals start at 0; for example 3 gives
         * values()[2], which is FileModified. Passing 0 or anything above 17 throws.
         */
        public static EventType fromInt(int i) {
            return EventType.values()[i - 1];
        }

        public int getValue() {
            return value;
        }

        /**
         * The four category sets together cover all 17 constants, each exactly once (1 + 3 + 3 +
         * 10), so exactly one of the isX predicates below is true for any event type.
         */
        public static final EnumSet<EventType> ALL_NOTICE = EnumSet.of(EventType.Notice);
        public static final EnumSet<EventType> ALL_FILE = EnumSet.of(
                EventType.FileCreated,
                EventType.FileModified,
                EventType.FileDeleted
        );
        public static final EnumSet<EventType> ALL_QUICKSHARE = EnumSet.of(
                EventType.QuickShareCreated,
                EventType.QuickShareModified,
                EventType.QuickShareDeleted
        );
        public static final EnumSet<EventType> ALL_DETECTION = EnumSet.of(
                EventType.DetectionDeviceAppeared,
                EventType.DetectionDeviceDisappeared,
                EventType.DetectionDeviceFileActivity,
                EventType.DetectionDeviceScanResult,
                EventType.DetectionPersonalCloudFileActivity,
                EventType.DetectionPersonalCloudScanResult,
                EventType.DetectionRestoreJob,
                EventType.DetectionRestoreFile,
                EventType.DetectionFileOpened,
                EventType.DetectionRuleMatch
        );

        public boolean isFile() {
            return ALL_FILE.contains(this);
        }

        public boolean isNotice() {
            return ALL_NOTICE.contains(this);
        }

        public boolean isQuickshare() {
            return ALL_QUICKSHARE.contains(this);
        }

        public boolean isDetection() {
            return ALL_DETECTION.contains(this);
        }
    }

    /**
     * Codes start at 0 with Unused, so code and ordinal coincide and fromInt needs no offset.
     */
    public enum UnfulfillableReason {
        Unused(0),
        PathChar(1),
        FileName(2),
        FileTooLarge(3),
        TooManyRetries(4),
        TempPendingDependencies(5),
        BundleFile(6),
        NotSelected(7);

        private final int value;

        UnfulfillableReason(int value) {
            this.value = value;
        }

        /**
         * Indexes directly by code; for example 4 gives TooManyRetries, and a code of 8 or more
         * throws.
         */
        public static UnfulfillableReason fromInt(int i) {
            return UnfulfillableReason.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Has no fromInt, so the code here only flows outward as a value passed to the store.
     */
    public enum EventOrder {
        REVERSE_CHRONOLOGICAL(0),
        CHRONOLOGICAL(1);

        private final int value;

        EventOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ErrorType {
        Unused(0),
        NotAvailable(1),
        StmtPrepareError(2),
        StmtExecuteError(3),
        NotImplemented(4),
        SchemaVersionUnsupported(5),
        DataInvalid(6),
        EventStoreIsReadonly(7),
        ImportModeMismatch(8);

        private final int value;
        ErrorType(int value) {
            this.value = value;
        }

        /**
         * Code equals ordinal, so 7 gives EventStoreIsReadonly; unknown codes throw rather than
         * mapping to Unused.
         */
        public static ErrorType fromInt(int i) {
            return ErrorType.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    public enum EventClass {
        Unknown(0),
        PlanNoticeEvent(1),
        PlanFileEvent(2),
        PlanQuickShareEvent(3);

        private final int value;

        EventClass(int value) {
            this.value = value;
        }

        /**
         * Direct ordinal lookup; for example 2 gives PlanFileEvent, and a code above 3 throws.
         */
        public static EventClass fromInt(int i) {
            return EventClass.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    public enum FileType {
        Unknown(0),
        File(1),
        Dir(2),
        WinNds(3),
        MacResource(4),
        Symlink(5),
        Fifo(6),
        BlockDevice(7),
        CharDevice(8),
        Socket(9),
        Bundle(10);

        private final int value;

        FileType(int value) {
            this.value = value;
        }

        /**
         * Unlike the other lookups, out-of-range codes fall back to Unknown instead of throwing;
         * for example both 11 and -1 give Unknown, while 10 gives Bundle.
         */
        public static FileType fromInt(int i) {
            if (i >= 0 && i < FileType.values().length) {
                return FileType.values()[i];
            }
            else {
                return FileType.Unknown;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum QuickShareACLEntryAccessType {
        ACCESS_DENIED(0),
        ACCESS_ALLOWED(1);

        private final int value;

        QuickShareACLEntryAccessType(int value) {
            this.value = value;
        }

        /**
         * Only 0 (ACCESS_DENIED) and 1 (ACCESS_ALLOWED) are valid; any other code throws.
         */
        public static QuickShareACLEntryAccessType fromInt(int i) {
            return QuickShareACLEntryAccessType.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    public enum CipherCode {
        NO_ENCRYPTION(0),
        BLOWFISH_128(1),
        BLOWFISH_448(2),
        AES_128(3),
        AES_256(4),
        AES_256_RANDOM_IV(5);

        private final int value;

        CipherCode(int value) {
            this.value = value;
        }

        /**
         * Code equals ordinal, so 4 gives AES_256 and 5 gives AES_256_RANDOM_IV; 6 or more throws.
         */
        public static CipherCode fromInt(int i) {
            return CipherCode.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each flag occupies its own bit, so flags combine with bitwise OR and are tested with AND;
     * for example READONLY | NO_UPGRADE is 1 | 4 = 5, and 5 & OPEN_FOR_IMPORT is 0.
     */
    public static class EventStoreFlags {
        public static final int READONLY              = 1 << 0;
        public static final int OPEN_FOR_IMPORT       = 1 << 1;
        public static final int NO_UPGRADE            = 1 << 2;
        public static final int V1_TO_V2_APPLE_FILE_TYPE_FIX  = 1 << 3;
        public static final int ENABLE_VACUUM         = 1 << 4;
        public static final int DOUBLE_WAL_AUTOCHECKPOINT  = 1 << 5;
        public static final int SYNCHRONOUS_OFF        = 1 << 6;
        public static final int V1_TO_V2_SERVER_PUBLISHED_FIX  = 1 << 7;
    }

    public enum SyncState {
        Synced(0),
        Unsynced(1),
        Error(2);

        private final int value;

        SyncState(int value) {
            this.value = value;
        }

        /**
         * Code equals ordinal, so 2 gives Error; any other out-of-range code throws.
         */
        public static SyncState fromInt(int i) {
            return SyncState.values()[i];
        }

        public int getValue() {
            return value;
        }
    }

    public enum LogLevel {
        Unused(0),
        Error(1),
        Warn(2),
        Info(3),
        Debug(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        /**
         * Code 0 maps to Unused, so real levels run 1 (Error) to 4 (Debug); 5 or more throws.
         */
        public static LogLevel fromInt(int i) {
            return LogLevel.values()[i];
        }

        public int getValue() {
            return value;
        }
    }
}
