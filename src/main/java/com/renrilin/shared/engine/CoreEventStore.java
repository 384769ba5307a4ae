/*
 * Wraps a native event store handle behind the ICoreEventStore interface, turning each Java call
 * into a call to the matching native function on the handle kept by the base wrapper. Most methods
 * follow the same path. They check arguments, convert Java inputs to native handles with toNative,
 * and allocate JNA by-reference slots for outputs. They then call the native function, throw a
 * SharedCoreException if it reported an error, and copy the results into Java objects. Each call
 * owns its native memory: input handles and the arrays the store returns are released in finally
 * blocks. Optional values travel as null by-reference arguments, and batches of file IDs travel as
 * one flat byte buffer.
 */
package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.EventStoreJNA.*;
import static com.renrilin.shared.engine.SafetyChecks.*;

import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.SyncState;
import com.renrilin.shared.engine.CoreEnums.UnfulfillableReason;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Provides access to the native event store.
 */
@SuppressWarnings("Duplicates")
public class CoreEventStore extends BaseJNAWrapper<c42_eventstore> implements ICoreEventStore {

    /**
     * A SHA-256 digest is 32 bytes, so this is the byte length of a checksum of that kind.
     */
    public static final int SHA256_CHECKSUM_LENGTH = 32;
    public static final int VERSION_ID_LENGTH = 16;
    /**
     * Every file ID is exactly this many bytes; concatenateFileIds uses it as the stride when
     * packing several IDs into one buffer.
     */
    public static final int FILE_ID_LENGTH = 16;

    public CoreEventStore(String dataDirFullPath) {
        // Same as the two-argument constructor with no flags set (flags = 0).
        this(dataDirFullPath, 0);
    }

    public CoreEventStore(String dataDirFullPath, int flags) {
        // The native store is created before the base constructor runs, and the resulting handle
        // is what getObj returns to every method below. The flags are passed through untouched.
        super(c42_eventstore_create_with_flags(dataDirFullPath, flags));
    }

    @Override
    public void _destroy(c42_eventstore obj) {
        // Releases the native store created in the constructor. After this the handle must not be
        // passed to any other native call in this class.
        c42_eventstore_destroy(obj);
    }

    @Override
    public boolean tryLock(long timeoutMs) {
        // The timeout is handed to the native lock call in milliseconds, and its boolean result is
        // returned as is. unlock is the matching release call on the same handle.
        return c42_eventstore_try_lock(getObj(), timeoutMs);
    }

    @Override
    public void unlock() {
        c42_eventstore_unlock(getObj());
    }

    /**
     * Concatenates an array of file IDs into a single buffer with no padding.
     */
    static byte[] concatenateFileIds(byte[][] fileIds) {
        // The buffer has no separators or length prefixes. For example, three IDs give 3 * 16 = 48
        // bytes, with ID i starting at offset 16 * i, so the native side can find each ID from the
        // count alone.
        byte[] buffer = new byte[fileIds.length * FILE_ID_LENGTH];
        for (int i = 0; i < fileIds.length; ++i) {
            // Exactly 16 bytes are copied from each ID. A shorter array makes System.arraycopy
            // throw IndexOutOfBoundsException, and bytes past the sixteenth in a longer array are
            // ignored.
            System.arraycopy(fileIds[i], 0, buffer, i * FILE_ID_LENGTH, FILE_ID_LENGTH);
        }
        return buffer;
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreEvent instance.
     * The event_ref should be passed directly to the native function as an output argument.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     * Otherwise, it returns null if event_ref is the null pointer (no error, no event found).
     */
    private static CoreEvent unpackEvent(c42_eventstore_error error_ref, PointerByReference event_ref) throws SharedCoreException {
        // The error is checked first, so the out pointer is read only when the native call
        // reported success.
        SharedCoreException.throwIfError(error_ref);
        if (event_ref.getValue() == Pointer.NULL) {
            return null;
        }
        // The raw pointer in the out slot is wrapped in a typed handle so it can be passed to the
        // CoreEvent constructor and to the native destroy call.
        c42_event event_handle = new c42_event(event_ref.getValue());
        try {
            return new CoreEvent(event_handle);
        }
        finally {
            // The native event is destroyed in finally, so it is released whether CoreEvent
            // construction succeeds or throws. The returned CoreEvent is built before this
            // release.
            c42_event_destroy(event_handle);
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreExternalFileId instance.
     * The external_file_id_ref should be passed directly to the native function as an output argument.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     * Otherwise, it returns null if external_file_id_ref is the null pointer (no error, no external file id found).
     */
    private static CoreExternalFileId unpackExternalFileId(c42_eventstore_error error_ref, PointerByReference external_file_id_ref) throws SharedCoreException {
        // Same order as unpackEvent: the error is checked before the out pointer is read, and a
        // null pointer with no error means nothing was found.
        SharedCoreException.throwIfError(error_ref);
        if (external_file_id_ref.getValue() == Pointer.NULL) {
            return null;
        }
        c42_efi external_file_id_handle = new c42_efi(external_file_id_ref.getValue());
        try {
            return new CoreExternalFileId(external_file_id_handle);
        }
        finally {
            // The native external file ID is released whether or not building the Java object
            // throws.
            c42_efi_destroy(external_file_id_handle);
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreArchiveFileVersion instance.
     * The afv_ref should be passed directly to the native function as an output argument.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     * Otherwise, it returns null if afv_ref is the null pointer (no error, no AFV found).
     */
    private static CoreArchiveFileVersion unpackArchiveFileVersion(c42_eventstore_error error_ref, PointerByReference afv_ref) throws SharedCoreException {
        // The error is checked before the out pointer is inspected; a null pointer then means no
        // matching record.
        SharedCoreException.throwIfError(error_ref);
        if (afv_ref.getValue() == Pointer.NULL) {
            return null;
        }
        c42_afv afv_handle = new c42_afv(afv_ref.getValue());
        try {
            return new CoreArchiveFileVersion(afv_handle);
        }
        finally {
            // The native archive file version is released right after the Java object is built, or
            // after construction fails.
            c42_afv_destroy(afv_handle);
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreFileSystemFileVersion instance.
     * The fsfv_ref should be passed directly to the native function as an output argument.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     * Otherwise, it returns null if fsfv_ref is the null pointer (no error, no FSFV found).
     */
    private static CoreFileSystemFileVersion unpackFSFileVersion(c42_eventstore_error error_ref, PointerByReference fsfv_ref) throws SharedCoreException {
        // The error is checked before the out pointer is inspected; a null pointer then means no
        // matching record.
        SharedCoreException.throwIfError(error_ref);
        if (fsfv_ref.getValue() == Pointer.NULL) {
            return null;
        }
        c42_fsfv fsfv_handle = new c42_fsfv(fsfv_ref.getValue());
        try {
            return new CoreFileSystemFileVersion(fsfv_handle);
        }
        finally {
            // The native file system file version is released in finally, covering both the
            // success and the exception path.
            c42_fsfv_destroy(fsfv_handle);
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreEvent array.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     */
    private static CoreEvent[] unpackEvents(c42_eventstore_error error_ref, PointerByReference events_ref, LongByReference num_events) throws SharedCoreException {
        // The error is thrown before the try block, so on a failed call the finally block never
        // runs and the output array is never passed to the destroy function.
        SharedCoreException.throwIfError(error_ref);
        try {
            // The native count is a long and is narrowed to int to size the Java array. The same
            // count drives the pointer read and the destroy call.
            CoreEvent[] events = new CoreEvent[(int) num_events.getValue()];
            // Reads that many consecutive pointers from the start of the native block, one handle
            // per event, in the order the store returned them.
            Pointer handles[] = events_ref.getValue().getPointerArray(0, events.length);
            for (int i = 0; i < events.length; ++i) {
                // Each handle is wrapped but not destroyed on its own here, unlike in unpackEvent.
                // The single array-destroy call in finally receives the whole block instead.
                events[i] = new CoreEvent(new c42_event(handles[i]));
            }
            return events;
        }
        finally {
            // The array and its count are handed back in one call. This runs after every CoreEvent
            // is built, and also if one of the constructors throws partway through.
            c42_destroy_events_array(events_ref.getValue(), num_events.getValue());
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into an EFI array.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     */
    private static CoreExternalFileId[] unpackExternalFileIds(c42_eventstore_error error_ref, PointerByReference efis_ref, LongByReference num_efis) throws SharedCoreException {
        // Same shape as unpackEvents: the error is thrown before the try, so the destroy call runs
        // only after a successful native call.
        SharedCoreException.throwIfError(error_ref);
        try {
            CoreExternalFileId[] efis = new CoreExternalFileId[(int) num_efis.getValue()];
            Pointer handles[] = efis_ref.getValue().getPointerArray(0, efis.length);
            for (int i = 0; i < efis.length; ++i) {
                // The handles are wrapped one by one; they are released together by the
                // array-destroy call below, not individually.
                efis[i] = new CoreExternalFileId(new c42_efi(handles[i]));
            }
            return efis;
        }
        finally {
            // The native EFI array is released with the count the store reported, even if a
            // CoreExternalFileId constructor throws.
            c42_destroy_efis_array(efis_ref.getValue(), num_efis.getValue());
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into an AFV array.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     */
    private static CoreArchiveFileVersion[] unpackArchiveFileVersions(c42_eventstore_error error_ref, PointerByReference afvs_ref, LongByReference num_afvs) throws SharedCoreException {
        // Same shape as unpackEvents. An error skips the try block entirely, so nothing is
        // destroyed on that path.
        SharedCoreException.throwIfError(error_ref);
        try {
            CoreArchiveFileVersion[] afvs = new CoreArchiveFileVersion[(int) num_afvs.getValue()];
            Pointer handles[] = afvs_ref.getValue().getPointerArray(0, afvs.length);
            for (int i = 0; i < afvs.length; ++i) {
                afvs[i] = new CoreArchiveFileVersion(new c42_afv(handles[i]));
            }
            return afvs;
        }
        finally {
            // The AFV array is released in one call with its reported count, whatever happens
            // while building the Java objects.
            c42_destroy_afvs_array(afvs_ref.getValue(), num_afvs.getValue());
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into an FSFV array.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     */
    private static CoreFileSystemFileVersion[] unpackFSFileVersions(c42_eventstore_error error_ref, PointerByReference fsfvs_ref, LongByReference num_fsfvs) throws SharedCoreException {
        // Same shape as unpackEvents. An error skips the try block entirely, so nothing is
        // destroyed on that path.
        SharedCoreException.throwIfError(error_ref);
        try {
            CoreFileSystemFileVersion[] fsfvs = new CoreFileSystemFileVersion[(int) num_fsfvs.getValue()];
            Pointer handles[] = fsfvs_ref.getValue().getPointerArray(0, fsfvs.length);
            for (int i = 0; i < fsfvs.length; ++i) {
                fsfvs[i] = new CoreFileSystemFileVersion(new c42_fsfv(handles[i]));
            }
            return fsfvs;
        }
        finally {
            // The FSFV array is released in one call with its reported count, whatever happens
            // while building the Java objects.
            c42_destroy_fsfvs_array(fsfvs_ref.getValue(), num_fsfvs.getValue());
        }
    }

    /**
     * Unpacks a *_eventstore_* function's output arguments into a CoreFailedEventStoreOperation array.
     * If an error is returned (error_ref.code <> NULL), this method throws an exception.
     */
    private static CoreFailedEventStoreOperation[] unpackFailedOps(c42_eventstore_error error_ref, PointerByReference failed_ops_ref, LongByReference num_failed_ops) throws SharedCoreException {
        // This checks the error for the call as a whole; failures of single items come back in the
        // array instead and do not throw here.
        SharedCoreException.throwIfError(error_ref);
        CoreFailedEventStoreOperation[] failed_ops;
        try {
            // With no failures, an empty array is returned at once. The finally block still runs,
            // but frees the native array only if the store returned a non-null pointer.
            if (num_failed_ops.getValue() == 0) {
                return new CoreFailedEventStoreOperation[0];
            }

            failed_ops = new CoreFailedEventStoreOperation[(int) num_failed_ops.getValue()];
            // The native result is a contiguous block of failure structs, not an array of
            // pointers. JNA's Structure.toArray maps the first struct at the returned address and
            // the following ones after it.
            c42_failed_eventstore_op[] failures = (c42_failed_eventstore_op[]) new c42_failed_eventstore_op(failed_ops_ref.getValue()).toArray(failed_ops.length);
            for (int i = 0; i < failed_ops.length; ++i) {
                // Each entry keeps the native item_index (narrowed to int) and turns the native
                // error into its own SharedCoreException. For example, two failed items give a
                // two-element array, one entry per failure, in the order the store listed them.
                failed_ops[i] = new CoreFailedEventStoreOperation((int) failures[i].item_index, new SharedCoreException(failures[i].error));
            }
        }
        finally {
            // This null check guards the destroy call for the empty case, where the store may hand
            // back no array at all.
            if (failed_ops_ref.getValue() != Pointer.NULL) {
                c42_destroy_failed_eventstore_ops_array(failed_ops_ref.getValue(), num_failed_ops.getValue());
            }
        }
        return failed_ops;
    }

    @Override
    public void importFromServer(String srcDirectoryPath) throws SharedCoreException {
        // The source path goes straight to the native importer, and any error it reports is thrown
        // as a SharedCoreException.
        SharedCoreException.throwIfError(c42_eventstore_import_from_server(getObj(), srcDirectoryPath));
    }

    @Override
    public void importFromAndroid(String srcFilePath) throws SharedCoreException {
        // Same as importFromServer, but the source is a single file path rather than a directory.
        SharedCoreException.throwIfError(c42_eventstore_import_from_android(getObj(), srcFilePath));
    }

    @Override
    public CorePlanDeletionStats deletePlan(long planUid) throws SharedCoreException {
        // An empty stats struct is passed in and filled by the native delete. It is wrapped only
        // after the error check, so a failed delete returns no stats.
        c42_eventstore_plan_deletion_stats deletion_stats = new c42_eventstore_plan_deletion_stats();
        SharedCoreException.throwIfError(c42_eventstore_delete_plan(getObj(), planUid, deletion_stats));
        return new CorePlanDeletionStats(deletion_stats);
    }

    @Override
    public long[] getAllPlanUids() throws SharedCoreException {
        PointerByReference plan_uids_ref = new PointerByReference();
        LongByReference num_plan_uids = new LongByReference();
        // The error is thrown before the try, so a failed call never reaches the destroy call
        // below.
        SharedCoreException.throwIfError(c42_eventstore_get_all_plan_uids(getObj(), plan_uids_ref, num_plan_uids));
        try {
            // Reads the reported number of 64-bit UIDs from the returned block; for example, a
            // count of 3 reads 24 bytes.
            return plan_uids_ref.getValue().getLongArray(0, (int) num_plan_uids.getValue());
        }
        finally {
            // The native UID array is freed once its values have been copied into the Java array.
            c42_destroy_plan_uids_array(plan_uids_ref.getValue(), num_plan_uids.getValue());
        }
    }

    @Override
    public CoreEvent getEvent(long planUid, long eventUid) throws SharedCoreException {
        PointerByReference event_ref = new PointerByReference();
        // The native call reports both outcomes at once: an error, or a possibly null event
        // pointer. unpackEvent turns these into an exception, null, or a CoreEvent.
        c42_eventstore_error error_ref = c42_eventstore_get_event(getObj(), planUid, eventUid, event_ref);
        return unpackEvent(error_ref, event_ref);
    }

    @Override
    public CoreEvent getCanonicalEventByFileId(long planUid, byte[] fileId) throws SharedCoreException {
        // The file ID is checked before any native work, so a bad ID fails here without touching
        // the store.
        validateFileId(fileId);
        PointerByReference event_ref = new PointerByReference();
        c42_eventstore_error error_ref = c42_eventstore_get_canonical_event_by_file_id(getObj(), planUid, fileId, event_ref);
        return unpackEvent(error_ref, event_ref);
    }

    @Override
    public CoreEvent getLatestFileEvent(long planUid, byte[] fileId) throws SharedCoreException {
        validateFileId(fileId);
        PointerByReference event_ref = new PointerByReference();
        // Same pattern as getCanonicalEventByFileId: null comes back when no error is reported and
        // no event exists.
        c42_eventstore_error error_ref = c42_eventstore_get_latest_file_event(getObj(), planUid, fileId, event_ref);
        return unpackEvent(error_ref, event_ref);
    }

    @Override
    public CoreEvent[] getCanonicalFileEvents(long planUid, long start, long maxResults) throws SharedCoreException {
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // start and maxResults are passed through unchanged; any paging rules are applied by the
        // native query.
        c42_eventstore_error error_ref = c42_eventstore_get_canonical_file_events(getObj(), planUid, start, maxResults, events_ref, num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public CoreEvent[] getEventsByCriteria(CoreEventCriteria criteria) throws SharedCoreException {
        // The criteria are checked for null before conversion, because toNative is called on them
        // right away.
        validateNotNull(criteria);
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // toNative builds a native criteria object owned by this method. It is freed in finally
        // after the query.
        c42_event_criteria native_criteria = criteria.toNative();
        try {
            c42_eventstore_error error_ref = c42_eventstore_get_events_by_criteria(getObj(), native_criteria, events_ref, num_events);
            return unpackEvents(error_ref, events_ref, num_events);
        }
        finally {
            // The native criteria are freed after unpackEvents has finished, or after it throws.
            c42_event_criteria_destroy(native_criteria);
        }
    }

    @Override
    public CoreEvent[] getEventsForFile(long planUid, byte[] fileId, long maxResults) throws SharedCoreException {
        validateFileId(fileId);
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // maxResults caps the number of events the native call returns. The returned count, not
        // maxResults, sizes the Java array.
        c42_eventstore_error error_ref = c42_eventstore_get_events_for_file(getObj(), planUid, fileId, maxResults, events_ref, num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public CoreEvent[] getEventsById(long planUid, long[] eventUids) throws SharedCoreException {
        validateNotNull(eventUids);
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // The UID array and its length are passed separately. The result count comes from the
        // store and can differ from eventUids.length.
        c42_eventstore_error error_ref = c42_eventstore_get_events_by_id(getObj(), planUid, eventUids, eventUids.length, events_ref, num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public CoreEvent[] getCanonicalEventsByFileIds(long planUid, byte[][] fileIds) throws SharedCoreException {
        validateFileIds(fileIds);
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // The IDs are flattened into one 16-byte-stride buffer, because the native call takes a
        // single byte pointer plus a count.
        byte[] concatenatedFileIds = concatenateFileIds(fileIds);
        // The count passed is the number of IDs (fileIds.length), not the buffer length in bytes,
        // so 3 IDs pass 3, not 48.
        c42_eventstore_error error_ref = c42_eventstore_get_canonical_events_by_file_ids(getObj(), planUid, concatenatedFileIds, fileIds.length, events_ref, num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public CoreEventAndRetryDelay[] getEventsForFulfillment(long planUid, long maxResults, long[] excludeEventIds, Long beforeTs, boolean includePermanentlyUnfulfillable, long now)
    throws SharedCoreException {
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // A second output array receives one retry delay per returned event, parallel to the event
        // array.
        PointerByReference retry_delays_ref = new PointerByReference();

        // A null LongByReference is passed when beforeTs is null, so the native side can tell
        // "no bound" apart from a bound of zero.
        LongByReference beforeTsLR = null;
        // Only a non-null beforeTs gets a by-reference slot, holding its unboxed value.
        if (beforeTs != null) {
            beforeTsLR = new LongByReference();
            beforeTsLR.setValue(beforeTs);
        }

        // A null exclusion list is sent as a null array with a length of 0, so callers may omit
        // it.
        c42_eventstore_error err = c42_eventstore_get_events_for_fulfillment(getObj(), planUid, maxResults,
                                                                             excludeEventIds, excludeEventIds == null ? 0 : excludeEventIds.length, beforeTsLR,
                                                                             includePermanentlyUnfulfillable, now,
                                                                             events_ref, retry_delays_ref, num_events);
        // The error is thrown before the try block, so neither output array is destroyed when the
        // call fails.
        SharedCoreException.throwIfError(err);
        try {
            CoreEventAndRetryDelay[] eventsAndDelays = new CoreEventAndRetryDelay[(int) num_events.getValue()];
            Pointer handles[] = events_ref.getValue().getPointerArray(0, eventsAndDelays.length);
            // The delays are read with the same count as the events, and element i pairs with
            // event i.
            long[] retryDelays = retry_delays_ref.getValue().getLongArray(0, eventsAndDelays.length);
            for (int i = 0; i < eventsAndDelays.length; ++i) {
                // Each returned element bundles the event with the delay at the same index; the
                // native event handles are released with the whole array below.
                eventsAndDelays[i] = new CoreEventAndRetryDelay(new CoreEvent(new c42_event(handles[i])), retryDelays[i]);
            }
            return eventsAndDelays;
        }
        finally {
            // Both parallel arrays are freed with the same count, after the pairs have been built
            // or if building one throws.
            c42_destroy_events_array(events_ref.getValue(), num_events.getValue());
            c42_destroy_timestamps_array(retry_delays_ref.getValue(), num_events.getValue());
        }
    }

    @Override
    public CoreEvent[] getEventsBetweenBoundariesDescending(
        long planUid, long lowerTimestampExclusive, long upperTimestampInclusive,
        long lowerEventUidExclusive, long upperEventUidInclusive, long limit)
        throws SharedCoreException {
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // The bounds are passed through unchanged, and each argument name states whether that
        // bound is exclusive or inclusive. The result order is decided by the native query.
        c42_eventstore_error error_ref = c42_eventstore_get_events_between_boundaries_descending(
            getObj(),
            planUid,
            lowerTimestampExclusive,
            upperTimestampInclusive,
            lowerEventUidExclusive,
            upperEventUidInclusive,
            limit,
            events_ref,
            num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public long getEventCount(long planUid) throws SharedCoreException {
        LongByReference count_ref = new LongByReference();
        // The count is read from the out slot only after the error check.
        SharedCoreException.throwIfError(c42_eventstore_get_event_count(getObj(), planUid, count_ref));
        return count_ref.getValue();
    }

    @Override
    public long getEventCountByType(long planUid, EventType[] eventTypes) throws SharedCoreException {
        LongByReference count_ref = new LongByReference();
        // Each EventType is converted to its integer code, because the native call takes a plain
        // int array and its length.
        int[] raw_event_types = new int[eventTypes.length];
        for (int i = 0; i < eventTypes.length; ++i) {
            raw_event_types[i] = eventTypes[i].getValue();
        }
        // The count passed is the number of types, which matches the length of raw_event_types.
        SharedCoreException.throwIfError(c42_eventstore_get_event_count_by_type(getObj(), planUid, raw_event_types, eventTypes.length, count_ref));
        return count_ref.getValue();
    }

    @Override
    public long getEventCountByCriteria(CoreEventCriteria criteria) throws SharedCoreException {
        validateNotNull(criteria);
        LongByReference count_ref = new LongByReference();
        // The native criteria object is freed in finally once the count has been read.
        c42_event_criteria native_criteria = criteria.toNative();
        try {
            SharedCoreException.throwIfError(c42_eventstore_get_event_count_by_criteria(getObj(), native_criteria, count_ref));
            return count_ref.getValue();
        }
        finally {
            c42_event_criteria_destroy(native_criteria);
        }
    }

    @Override
    public boolean hasEvents(long planUid) throws SharedCoreException {
        IntByReference result_ref = new IntByReference();
        // The native call writes an int flag, and any non-zero value is treated as true.
        SharedCoreException.throwIfError(c42_eventstore_has_events(getObj(), planUid, result_ref));
        return result_ref.getValue() != 0;
    }

    @Override
    public CoreEvent[] getDetectionEventsInRange(
            long planUid, EventType[] eventTypes,
            Long lowerTimestampExclusive, Long upperTimestampInclusive, Long limit,
            long upperEventUidInclusive, long offset)
    throws SharedCoreException {
        PointerByReference events_ref = new PointerByReference();
        LongByReference num_events = new LongByReference();
        // Each EventType is converted to its integer code for the native call, as in
        // getEventCountByType.
        int[] raw_event_types = new int[eventTypes.length];
        for (int i = 0; i < eventTypes.length; ++i) {
            raw_event_types[i] = eventTypes[i].getValue();
        }
        // The three boxed bounds are optional. A null bound stays a null reference, and a non-null
        // bound gets a slot holding its value.
        LongByReference lowerTimestampExclusiveLongByReference = null;
        LongByReference upperTimestampInclusiveLongByReference = null;
        LongByReference limitLongByReference = null;
        if (lowerTimestampExclusive != null) {
            lowerTimestampExclusiveLongByReference = new LongByReference();
            lowerTimestampExclusiveLongByReference.setValue(lowerTimestampExclusive);
        }
        if (upperTimestampInclusive != null) {
            upperTimestampInclusiveLongByReference = new LongByReference();
            upperTimestampInclusiveLongByReference.setValue(upperTimestampInclusive);
        }
        if (limit != null) {
            limitLongByReference = new LongByReference();
            limitLongByReference.setValue(limit);
        }

        // upperEventUidInclusive and offset are plain longs and are always sent. Only the
        // timestamp bounds and the limit can be left out.
        c42_eventstore_error error_ref = c42_eventstore_get_detection_events_in_range(
                getObj(), planUid, raw_event_types, raw_event_types.length,
                lowerTimestampExclusiveLongByReference, upperTimestampInclusiveLongByReference, limitLongByReference,
                upperEventUidInclusive, offset, events_ref, num_events);
        return unpackEvents(error_ref, events_ref, num_events);
    }

    @Override
    public EventIdTimestampPair[] getEventIdTimestampPairsBetweenBoundaries(
        long planUid, long lowerTimestampExclusive, long upperTimestampInclusive,
        long lowerEventUidExclusive, long upperEventUidInclusive, long limit)
        throws SharedCoreException {
        PointerByReference event_uids_ref = new PointerByReference();
        PointerByReference timestamps_ref = new PointerByReference();
        LongByReference num_pairs = new LongByReference();
        // The UIDs and timestamps come back as two parallel long arrays sharing one count. An
        // error is thrown before the try, so neither array is freed on that path.
        SharedCoreException.throwIfError(c42_eventstore_get_event_id_timestamp_pairs_between_boundaries(
            getObj(), planUid, lowerTimestampExclusive, upperTimestampInclusive, lowerEventUidExclusive, upperEventUidInclusive,
            limit, event_uids_ref, timestamps_ref, num_pairs));
        try {
            EventIdTimestampPair[] eventIdTimestampPairs = new EventIdTimestampPair[(int) num_pairs.getValue()];
            long[] event_uids = event_uids_ref.getValue().getLongArray(0, eventIdTimestampPairs.length);
            long[] timestamps = timestamps_ref.getValue().getLongArray(0, eventIdTimestampPairs.length);
            // Pair i combines UID i with timestamp i; for example, a count of 2 yields pairs
            // (uid[0], ts[0]) and (uid[1], ts[1]).
            for (int i = 0; i < eventIdTimestampPairs.length; ++i) {
                eventIdTimestampPairs[i] = new EventIdTimestampPair(event_uids[i], timestamps[i]);
            }
            return eventIdTimestampPairs;
        }
        finally {
            // Both arrays are freed with the shared count once the values have been copied out.
            c42_destroy_event_uids_array(event_uids_ref.getValue(), num_pairs.getValue());
            c42_destroy_timestamps_array(timestamps_ref.getValue(), num_pairs.getValue());
        }
    }

    /**
     * Immutable holder for one entry of getEventIdTimestampPairsBetweenBoundaries, taken from the
     * same index of its two parallel arrays.
     */
    public static class EventIdTimestampPair {
        public final long eventId;
        public final long timestamp;

        public EventIdTimestampPair(long eventId, long timestamp) {
            this.eventId = eventId;
            this.timestamp = timestamp;
        }
    }

    @Override
    public void insertEvent(CoreEvent event, boolean replace) throws SharedCoreException {
        validateNotNull(event);
        // The Java event is converted to a native event owned by this method. It is destroyed in
        // finally whether the insert succeeds or throws.
        c42_event native_event = event.toNative();
        try {
            // replace is passed through to the native insert, which decides how an existing event
            // is handled.
            SharedCoreException.throwIfError(c42_eventstore_insert_event(getObj(), native_event, replace));
        }
        finally {
            c42_event_destroy(native_event);
        }
    }

    @Override
    public CoreFailedEventStoreOperation[] insertEvents(CoreEvent[] events, boolean replace) throws SharedCoreException {
        validateObjectArray(events);
        // An empty batch returns at once, so no native call is made. This also avoids new
        // Memory(0), which JNA rejects.
        if (events.length == 0) {
            return new CoreFailedEventStoreOperation[0];
        }

        c42_event[] native_events = new c42_event[events.length];
        // Holds one native pointer per event; for example, 3 events on a 64-bit JVM need 3 * 8 =
        // 24 bytes.
        Pointer event_refs_memory = new Memory(Pointer.SIZE * native_events.length);
        for (int i = 0; i < events.length; ++i) {
            native_events[i] = events[i].toNative();
            // Event i's handle address is written at byte offset i * Pointer.SIZE, which lays the
            // memory out as an array of pointers for the native call.
            event_refs_memory.setPointer(i * Pointer.SIZE, native_events[i].getPointer());
        }
        try {
            PointerByReference failed_ops_ref = new PointerByReference();
            LongByReference num_failed_ops = new LongByReference();
            // The pointer array and the event count go to the native call; per-item failures come
            // back through failed_ops_ref and num_failed_ops.
            c42_eventstore_error error_ref = c42_eventstore_insert_events(getObj(), event_refs_memory, events.length, failed_ops_ref, num_failed_ops, replace);
            // The result lists per-item failures; a whole-call error is thrown from
            // unpackFailedOps instead.
            return unpackFailedOps(error_ref, failed_ops_ref, num_failed_ops);
        }
        finally {
            // Every native event built above is destroyed after the call, whether it succeeded,
            // failed as a whole, or reported per-item failures.
            for (int i = 0; i < events.length; ++i) {
                c42_event_destroy(native_events[i]);
            }
        }
    }

    @Override
    public void recordFulfillmentAttempt(long planUid, long eventUid, int numAttemptsIncrease, long attemptTimestamp,
                                         long nextAttemptTimestamp) throws SharedCoreException {
        // All five values are passed through unchanged; how the attempt count and timestamps are
        // stored is up to the native call.
        SharedCoreException.throwIfError(c42_eventstore_record_fulfillment_attempt(getObj(), planUid, eventUid, numAttemptsIncrease, attemptTimestamp, nextAttemptTimestamp));
    }

    @Override
    public void markEventFulfilled(long planUid, long eventUid, long dateFulfilled) throws SharedCoreException {
        // dateFulfilled is passed through as given; any error reported by the store is thrown.
        SharedCoreException.throwIfError(c42_eventstore_mark_event_fulfilled(getObj(), planUid, eventUid, dateFulfilled));
    }

    @Override
    public void markEventAndOlderFulfilled(long planUid, long eventUid, long dateFulfilled, byte[] fileId, long eventType) throws SharedCoreException {
        validateFileId(fileId);
        // The file ID is validated first. eventType goes through as a raw long, not as an
        // EventType enum.
        SharedCoreException.throwIfError(c42_eventstore_mark_event_and_older_fulfilled(getObj(), planUid, eventUid, dateFulfilled, fileId, eventType));
    }

    /**
     * Maps an optional reason to an optional native argument: null gives a null reference,
     * otherwise a slot holding the reason's integer code.
     */
    private static IntByReference getOptionalUnfulfillableReasonReference(UnfulfillableReason reason) {
        if (reason == null) {
            return null;
        } else {
            return new IntByReference(reason.getValue());
        }
    }

    @Override
    public void updateUnfulfillableReason(long planUid, long eventUid, UnfulfillableReason reason) throws SharedCoreException {
        // A null reason reaches the native call as a null pointer rather than as any integer code.
        SharedCoreException.throwIfError(c42_eventstore_update_unfulfillable_reason(getObj(), planUid, eventUid, getOptionalUnfulfillableReasonReference(reason)));
    }

    @Override
    public void updateUnfulfillableReasonBulk(long planUid, UnfulfillableReason[] matchReasons, UnfulfillableReason newReason) throws SharedCoreException {
        // The array and its elements are checked before the loop dereferences each element.
        validateObjectArray(matchReasons);
        // Each reason to match is converted to its integer code; the native call takes the int
        // array and its length.
        int[] raw_matchReasons = new int[matchReasons.length];
        for (int i = 0; i < matchReasons.length; ++i) {
            raw_matchReasons[i] = matchReasons[i].getValue();
        }
        SharedCoreException.throwIfError(
                c42_eventstore_update_unfulfillable_reason_bulk(getObj(), planUid, raw_matchReasons, raw_matchReasons.length,
                                                                getOptionalUnfulfillableReasonReference(newReason)));
    }

    @Override
    public void updateUnfulfillableReasonForSingleFile(long planUid, byte[] fileId, UnfulfillableReason oldReason,
                                                       UnfulfillableReason newReason) throws SharedCoreException {
        validateFileId(fileId);
        // Both reasons are optional and are converted independently, so either one, both, or
        // neither may be null.
        SharedCoreException.throwIfError(c42_eventstore_update_unfulfillable_reason_for_single_file(
            getObj(), planUid, fileId, getOptionalUnfulfillableReasonReference(oldReason), getOptionalUnfulfillableReasonReference(newReason)));
    }

    @Override
    public void updateUnfulfillableReasonForFileTree(long planUid, String filePathPrefix, UnfulfillableReason oldReason,
                                                     UnfulfillableReason newReason) throws SharedCoreException {
        // The path prefix is required; both reasons are optional and are sent as null pointers
        // when absent.
        validateNotNull(filePathPrefix);
        SharedCoreException.throwIfError(
                c42_eventstore_update_unfulfillable_reason_for_file_tree(
                        getObj(), planUid, filePathPrefix, getOptionalUnfulfillableReasonReference(oldReason),
                        getOptionalUnfulfillableReasonReference(newReason)));
    }

    @Override
    public void markCanonicalFileEventUnfulfilled(long planUid, byte[] fileId) throws SharedCoreException {
        validateFileId(fileId);
        // Affects only the canonical event for this file ID; markFileEventsUnfulfilled below
        // covers all events for the file.
        SharedCoreException.throwIfError(c42_eventstore_mark_canonical_file_event_unfulfilled(getObj(), planUid, fileId));
    }

    @Override
    public void markFileEventsUnfulfilled(long planUid, byte[] fileId) throws SharedCoreException {
        validateFileId(fileId);
        SharedCoreException.throwIfError(c42_eventstore_mark_file_events_unfulfilled(getObj(), planUid, fileId));
    }

    @Override
    public void markFileEventsUnfulfilledForPlan(long planUid) throws SharedCoreException {
        // Takes only a plan UID, so the native call works on file events across the whole plan.
        SharedCoreException.throwIfError(c42_eventstore_mark_file_events_unfulfilled_for_plan(getObj(), planUid));
    }

    @Override
    public void markEventPublished(long planUid, long eventUid) throws SharedCoreException {
        // markEventUnpublished below is the counterpart call for the same plan and event UIDs.
        SharedCoreException.throwIfError(c42_eventstore_mark_event_published(getObj(), planUid, eventUid));
    }

    @Override
    public void markEventUnpublished(long planUid, long eventUid) throws SharedCoreException {
        SharedCoreException.throwIfError(c42_eventstore_mark_event_unpublished(getObj(), planUid, eventUid));
    }

    @Override
    public void resetNumAttempts(long planUid, long eventUid) throws SharedCoreException {
        // Touches one event; resetAllFulfillmentInfo below covers a whole plan.
        SharedCoreException.throwIfError(c42_eventstore_reset_num_attempts(getObj(), planUid, eventUid));
    }

    @Override
    public void resetAllFulfillmentInfo(long planUid) throws SharedCoreException {
        SharedCoreException.throwIfError(c42_eventstore_reset_all_fulfillment_info(getObj(), planUid));
    }

    /**
     * Immutable result element of getEventsForFulfillment, pairing an event with the delay read
     * from the parallel delay array.
     */
    public static class CoreEventAndRetryDelay {
        public final CoreEvent event;
        public final long retryDelay;

        public CoreEventAndRetryDelay(CoreEvent event, long retryDelay) {
            this.event = event;
            this.retryDelay = retryDelay;
        }
    }

    @Override
    public void deleteEvent(long planUid, long eventUid) throws SharedCoreException {
        // Deletes by plan and event UID; any error reported by the store is thrown.
        SharedCoreException.throwIfError(c42_eventstore_delete_event(getObj(), planUid, eventUid));
    }

    @Override
    public void putExternalFileId(CoreExternalFileId externalFileId) throws SharedCoreException {
        validateNotNull(externalFileId);
        // The native EFI is built from the Java object and destroyed in finally once the put has
        // finished or failed.
        c42_efi handle = externalFileId.toNative();
        try {
            SharedCoreException.throwIfError(c42_eventstore_put_efi(getObj(), handle));
        }
        finally {
            c42_efi_destroy(handle);
        }
    }
    @Override
    public CoreExternalFileId getExternalFileId(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        PointerByReference external_file_id_ref = new PointerByReference();
        // Through unpackExternalFileId this returns null when the store reports no error and no
        // record.
        c42_eventstore_error error_ref = c42_eventstore_get_efi(getObj(), planUid, fileId, external_file_id_ref);
        return unpackExternalFileId(error_ref, external_file_id_ref);
    }
    @Override
    public CoreExternalFileId[] getExternalFileIdsByPlanUidAndExternalId(long planUid, String externalId)
    throws SharedCoreException
    {
        // The external ID string is required; the result may hold several EFIs for one external ID
        // and is sized by the store's count.
        validateNotNull(externalId);
        PointerByReference efis_ref = new PointerByReference();
        LongByReference num_efis = new LongByReference();
        c42_eventstore_error error_ref = c42_eventstore_get_efis_by_external_id(getObj(), planUid, externalId, efis_ref, num_efis);
        return unpackExternalFileIds(error_ref, efis_ref, num_efis);
    }
    @Override
    public void deleteExternalFileId(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        // The file ID is validated before the delete reaches the native store.
        SharedCoreException.throwIfError(c42_eventstore_delete_efi(getObj(), planUid, fileId));
    }
    @Override
    public CoreArchiveFileVersion getArchiveFileVersion(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        PointerByReference afv_ref = new PointerByReference();
        // Through unpackArchiveFileVersion this returns null when no record exists for the file
        // ID.
        c42_eventstore_error error_ref = c42_eventstore_get_afv(getObj(), planUid, fileId, afv_ref);
        return unpackArchiveFileVersion(error_ref, afv_ref);
    }
    @Override
    public CoreArchiveFileVersion[] getArchiveFileVersionsByKeys(long planUid, byte[][] fileIds)
    throws SharedCoreException
    {
        validateFileIds(fileIds);
        PointerByReference afvs_ref = new PointerByReference();
        LongByReference num_afvs = new LongByReference();
        // The IDs are packed into one 16-byte-stride buffer, and the number of IDs (not bytes) is
        // passed as the count.
        byte[] concatenatedFileIds = concatenateFileIds(fileIds);
        c42_eventstore_error error_ref = c42_eventstore_get_afvs_by_keys(getObj(), planUid, concatenatedFileIds, fileIds.length, afvs_ref, num_afvs);
        return unpackArchiveFileVersions(error_ref, afvs_ref, num_afvs);
    }
    @Override
    public CoreArchiveFileVersion[] getArchiveFileVersionsInEventDB(long planUid, long requiredVersion)
    throws SharedCoreException
    {
        PointerByReference afvs_ref = new PointerByReference();
        LongByReference num_afvs = new LongByReference();
        // requiredVersion is passed through unchanged; the filtering it implies is done by the
        // native query.
        c42_eventstore_error error_ref = c42_eventstore_get_afvs_in_eventdb(getObj(), planUid, requiredVersion, afvs_ref, num_afvs);
        return unpackArchiveFileVersions(error_ref, afvs_ref, num_afvs);
    }
    @Override
    public void putArchiveFileVersion(CoreArchiveFileVersion archiveFileVersion, boolean replaceExisting)
    throws SharedCoreException
    {
        validateNotNull(archiveFileVersion);
        // The native AFV is destroyed in finally whether the put succeeds or throws.
        // replaceExisting is passed through as given.
        c42_afv handle = archiveFileVersion.toNative();
        try {
            SharedCoreException.throwIfError(c42_eventstore_put_afv(getObj(), handle, replaceExisting));
        }
        finally {
            c42_afv_destroy(handle);
        }
    }
    @Override
    public void deleteArchiveFileVersion(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        // The file ID is validated before the delete reaches the native store.
        SharedCoreException.throwIfError(c42_eventstore_delete_afv(getObj(), planUid, fileId));
    }
    @Override
    public CoreFileSystemFileVersion getFSFileVersion(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        PointerByReference fsfv_ref = new PointerByReference();
        // Through unpackFSFileVersion this returns null when no record exists for the file ID.
        c42_eventstore_error error_ref = c42_eventstore_get_fsfv(getObj(), planUid, fileId, fsfv_ref);
        return unpackFSFileVersion(error_ref, fsfv_ref);
    }
    @Override
    public CoreFileSystemFileVersion[] getFSFileVersionsByKeys(long planUid, byte[][] fileIds)
    throws SharedCoreException
    {
        validateFileIds(fileIds);
        PointerByReference fsfvs_ref = new PointerByReference();
        LongByReference num_fsfvs = new LongByReference();
        // Same packing as getArchiveFileVersionsByKeys: one flat buffer plus the number of IDs.
        byte[] concatenatedFileIds = concatenateFileIds(fileIds);
        c42_eventstore_error error_ref = c42_eventstore_get_fsfvs_by_keys(getObj(), planUid, concatenatedFileIds, fileIds.length, fsfvs_ref, num_fsfvs);
        return unpackFSFileVersions(error_ref, fsfvs_ref, num_fsfvs);
    }
    @Override
    public CoreFileSystemFileVersion[] getFSFileVersionsByCriteria(CoreFileSystemFileVersionCriteria criteria)
    throws SharedCoreException {
        validateNotNull(criteria);
        // Unlike getEventsByCriteria, the output slots are created inside the try. The native
        // criteria are still freed in finally.
        c42_fsfv_criteria native_criteria = criteria.toNative();
        try {
            PointerByReference fsfvs_ref = new PointerByReference();
            LongByReference num_fsfvs = new LongByReference();
            c42_eventstore_error error_ref = c42_eventstore_get_fsfvs_by_criteria(getObj(), native_criteria, fsfvs_ref, num_fsfvs);
            return unpackFSFileVersions(error_ref, fsfvs_ref, num_fsfvs);
        }
        finally {
            c42_fsfv_criteria_destroy(native_criteria);
        }
    }
    @Override
    public CoreFileSystemFileVersion[] getChildFSFileVersions(long planUid, byte[] parentDirectoryFileId)
    throws SharedCoreException
    {
        validateFileId(parentDirectoryFileId);
        PointerByReference fsfvs_ref = new PointerByReference();
        LongByReference num_fsfvs = new LongByReference();
        // The parent ID is validated like any other file ID before the lookup.
        c42_eventstore_error error_ref = c42_eventstore_get_child_fsfvs(getObj(), planUid, parentDirectoryFileId, fsfvs_ref, num_fsfvs);
        return unpackFSFileVersions(error_ref, fsfvs_ref, num_fsfvs);
    }
    @Override
    public CoreFileSystemFileVersion[] getImplicitlyCreatedFSFileVersionsBefore(long planUid, long cutoffTime)
    throws SharedCoreException
    {
        PointerByReference fsfvs_ref = new PointerByReference();
        LongByReference num_fsfvs = new LongByReference();
        // cutoffTime is passed through unchanged to the native query.
        c42_eventstore_error error_ref = c42_eventstore_get_implicitly_created_fsfvs_before(getObj(), planUid, cutoffTime, fsfvs_ref, num_fsfvs);
        return unpackFSFileVersions(error_ref, fsfvs_ref, num_fsfvs);
    }
    @Override
    public CoreFileSystemFileVersion[] getFSFileVersionsByFilePattern(long planUid, String filePattern, long maxFiles)
    throws SharedCoreException
    {
        validateNotNull(filePattern);
        PointerByReference fsfvs_ref = new PointerByReference();
        LongByReference num_fsfvs = new LongByReference();
        // maxFiles caps the native result; the returned count sizes the Java array.
        c42_eventstore_error error_ref = c42_eventstore_get_fsfvs_by_file_pattern(getObj(), planUid, filePattern, maxFiles,
                                                                                  fsfvs_ref, num_fsfvs);
        return unpackFSFileVersions(error_ref, fsfvs_ref, num_fsfvs);
    }
    @Override
    public void insertFSFileVersion(CoreFileSystemFileVersion fileSystemFileVersion, boolean replaceExisting)
    throws SharedCoreException
    {
        validateNotNull(fileSystemFileVersion);
        // The native FSFV is destroyed in finally whether the insert succeeds or throws.
        c42_fsfv handle = fileSystemFileVersion.toNative();
        try {
            SharedCoreException.throwIfError(c42_eventstore_insert_fsfv(getObj(), handle, replaceExisting));
        }
        finally {
            c42_fsfv_destroy(handle);
        }
    }
    @Override
    public CoreFailedEventStoreOperation[] insertFSFileVersions(CoreFileSystemFileVersion[] fileSystemFileVersions, boolean replaceExisting)
    throws SharedCoreException
    {
        validateObjectArray(fileSystemFileVersions);
        // An empty batch returns at once, so no native call is made and new Memory(0), which JNA
        // rejects, is never reached.
        if (fileSystemFileVersions.length == 0) {
            return new CoreFailedEventStoreOperation[0];
        }

        c42_fsfv[] handles = new c42_fsfv[fileSystemFileVersions.length];
        // Holds one native pointer per version, Pointer.SIZE bytes each, laid out as an array of
        // pointers.
        Pointer handles_memory = new Memory(Pointer.SIZE * handles.length);
        for (int i = 0; i < fileSystemFileVersions.length; ++i) {
            c42_fsfv handle = fileSystemFileVersions[i].toNative();
            handles[i] = handle;
            // Handle i's address goes at byte offset i * Pointer.SIZE; the handle is also kept in
            // handles so it can be destroyed afterwards.
            handles_memory.setPointer(i * Pointer.SIZE, handle.getPointer());
        }
        try {
            PointerByReference failed_ops_ref = new PointerByReference();
            LongByReference num_failed_ops = new LongByReference();
            c42_eventstore_error error_ref = c42_eventstore_insert_fsfvs(
                    getObj(),
                    handles_memory,
                    fileSystemFileVersions.length,
                    failed_ops_ref,
                    num_failed_ops,
                    replaceExisting
            );
            // Per-item failures are returned as an array, and an error for the whole call is
            // thrown by unpackFailedOps.
            return unpackFailedOps(error_ref, failed_ops_ref, num_failed_ops);
        }
        finally {
            // Every converted handle is destroyed once the native call has returned or thrown.
            for (c42_fsfv handle : handles) {
                c42_fsfv_destroy(handle);
            }
        }
    }
    @Override
    public boolean updateFSFileVersionIfMatchesSnapshot(CoreFileSystemFileVersion fileSystemFileVersion, CoreFileSystemFileVersionSnapshot snapshot)
    throws SharedCoreException
    {
        validateNotNull(fileSystemFileVersion);
        validateNotNull(snapshot);
        IntByReference result_ref = new IntByReference();
        // The snapshot and the new version are converted into two native objects, and both are
        // freed in finally.
        c42_fsfv_snapshot snapshot_handle = snapshot.toNative();
        c42_fsfv handle = fileSystemFileVersion.toNative();
        try {
            SharedCoreException.throwIfError(c42_eventstore_update_fsfv_if_matches_snapshot(getObj(), handle, snapshot_handle, result_ref));
            // The native call writes an int flag, and any non-zero value means true. A false
            // result is not an error and does not throw.
            return result_ref.getValue() != 0;
        }
        finally {
            c42_fsfv_snapshot_destroy(snapshot_handle);
            c42_fsfv_destroy(handle);
        }
    }

    /**
     * Returns the native call's int flag as a boolean, non-zero meaning true.
     */
    public boolean updateFSFileVersionSyncState(long planUid, byte[] fileId, SyncState syncState) throws SharedCoreException {
        validateFileId(fileId);
        IntByReference result_ref = new IntByReference();
        // The sync state is sent as its integer code. A null syncState would throw
        // NullPointerException here, before the native call.
        SharedCoreException.throwIfError(c42_eventstore_update_fsfv_sync_state(getObj(), planUid, fileId, syncState.getValue(), result_ref));
        return result_ref.getValue() != 0;
    }
    @Override
    public void deleteFSFileVersion(long planUid, byte[] fileId)
    throws SharedCoreException
    {
        validateFileId(fileId);
        // The file ID is validated before the delete reaches the native store.
        SharedCoreException.throwIfError(c42_eventstore_delete_fsfv(getObj(), planUid, fileId));
    }
    @Override
    public void deleteFSFileVersionsForFileTree(long planUid, String filePathPrefix)
    throws SharedCoreException
    {
        validateNotNull(filePathPrefix);
        // The path prefix is required. Which records count as part of the tree is decided by the
        // native call.
        SharedCoreException.throwIfError(c42_eventstore_delete_fsfvs_for_file_tree(getObj(), planUid, filePathPrefix));
    }
}
