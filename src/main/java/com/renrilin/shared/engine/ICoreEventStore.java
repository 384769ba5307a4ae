package com.renrilin.shared.engine;

/**
 * An interface describing the behavior of a core event store implementation. Objects passed in are copied into core,
 * and objects returned are copies owned by the caller.
 */
public interface ICoreEventStore {
  /**
   * Acquires or renews a lock on the database.
   * 
   * @param timeoutMs how long to wait for the lock, in milliseconds.
   * @return True if the lock was acquired / renewed and False otherwise.
   */
  public boolean tryLock(long timeoutMs);

  /** Unlocks the database. */
  public void unlock();

  /**
   * Imports an event store database from the server.
   */
  public void importFromServer(String srcDirectoryPath) throws SharedCoreException;

  /**
   * Imports an event store from an android device.
   */
  public void importFromAndroid(String srcFilePath) throws SharedCoreException;

  /**
   * Deletes a plan from the event store.
   * 
   * @return A set of metrics about deletion, suitable for logging
   */
  public CorePlanDeletionStats deletePlan(long planUid) throws SharedCoreException;

  /**
   * Returns the set of planUIDs represented in the database.
   */
  public long[] getAllPlanUids() throws SharedCoreException;

  /**
   * Returns the Event with the given id for the given plan UID.
   */
  public CoreEvent getEvent(long planUid, long eventId) throws SharedCoreException;

  /**
   * Returns the canonical event for the given plan and file IDs.
   */
  public CoreEvent getCanonicalEventByFileId(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Returns the latest file event for a given File ID and Plan UID.
   * 
   * @return the last file event for the given plan and file
   */
  public CoreEvent getLatestFileEvent(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Returns the canonical file events of a plan.
   */
  public CoreEvent[] getCanonicalFileEvents(long planUid, long start, long maxResults) throws SharedCoreException;

  /**
   * Returns all events matching the given criteria.
   */
  public CoreEvent[] getEventsByCriteria(CoreEventCriteria criteria) throws SharedCoreException;

  /**
   * Returns the events for a specific file, at most maxResults of them.
   */
  public CoreEvent[] getEventsForFile(long planUid, byte[] fileId, long maxResults) throws SharedCoreException;

  /**
   * Returns all events in the given plan matching the given IDs.
   */
  public CoreEvent[] getEventsById(long planUid, long[] ids) throws SharedCoreException;

  /**
   * Returns the Canonical Events for the given file ids.
   */
  public CoreEvent[] getCanonicalEventsByFileIds(long planUid, byte[][] ids) throws SharedCoreException;

  /**
   * Returns the events to fulfill, each with its retry delay.
   * 
   * @param maxResults the maximum number of results to return.
   * @param excludeEventIds array of eventsIds to exclude.
   * @param beforeTs timestamp used to exclude events by their retry delay
   * @param includePermanentlyUnfulfillable whether permanently unfulfillable events are included
   * @param now the current time
   */
  public CoreEventStore.CoreEventAndRetryDelay[] getEventsForFulfillment(long planUid,
                                                                         long maxResults,
                                                                         long[] excludeEventIds,
                                                                         Long beforeTs,
                                                                         boolean includePermanentlyUnfulfillable,
                                                                         long now) throws SharedCoreException;

  /**
   * Returns a set of events within the given bounds, in descending order
   */
  public CoreEvent[] getEventsBetweenBoundariesDescending(long planUid, long beginTimestamp, long endTimestamp,
      long beginEventId, long endEventId, long maxResults) throws SharedCoreException;

  /**
   * Returns the total number of events in the supplied plan in the event store.
   */
  public long getEventCount(long planUid) throws SharedCoreException;

  /**
   * Returns the total number of events in the supplied plan with the supplied event types in the event store.
   */
  public long getEventCountByType(long planUid, CoreEnums.EventType[] eventTypes) throws SharedCoreException;

  /**
   * Returns the total number of events matching the given criteria in the event store.
   */
  public long getEventCountByCriteria(CoreEventCriteria criteria) throws SharedCoreException;

  /**
   * Returns whether the supplied plan has any events in the event store.
   */
  public boolean hasEvents(long planUid) throws SharedCoreException;

  /**
   * Returns the file detection events within the given range.
   * 
   * @param limit number of results to return.
   */
  public CoreEvent[] getDetectionEventsInRange(long planUid, CoreEnums.EventType[] nonDetectionEventTypes, Long startTs, Long endTs, Long limit, long endEventId, long offset)
      throws SharedCoreException;

  /**
   * Returns event id/timestamp pairs for events within the given timestamp and ID bounds.
   */
  public CoreEventStore.EventIdTimestampPair[] getEventIdTimestampPairsBetweenBoundaries(long planUid,
      long beginTimestamp, long endTimestamp, long beginEventId, long endEventId, long limit) throws SharedCoreException;

  /**
   * Inserts the given event into the database.
   */
  public void insertEvent(CoreEvent event, boolean replace) throws SharedCoreException;

  /**
   * Inserts a batch of events.
   * 
   * @return the operations that failed
   */
  public CoreFailedEventStoreOperation[] insertEvents(CoreEvent[] events, boolean replace) throws SharedCoreException;

  /**
   * Records the result of a fulfillment attempt for the event identified by planId and eventIdToUpdate.
   */
  public void recordFulfillmentAttempt(long planId,
                                       long eventIdToUpdate,
                                       int numAttempts,
                                       long previousRetryTimestamp,
                                       long nextRetryTimestamp) throws SharedCoreException;

  /**
   * Marks an event fulfilled
   */
  public void markEventFulfilled(long planId,
                                 long eventId,
                                 long fulfilledTs) throws SharedCoreException;

  /**
   * Marks the event identified by (planId,eventId), and older events for planId and fileId, as fulfilled.
   */
  public void markEventAndOlderFulfilled(long planId,
                                         long eventId,
                                         long fulfilledTs,
                                         byte[] fileId,
                                         long eventType) throws SharedCoreException;

  /**
   * Updates the unfulfillable reason
   */
  public void updateUnfulfillableReason(long planUid, long eventId, CoreEnums.UnfulfillableReason reason)
      throws SharedCoreException;

  /**
   * Replaces the unfulfillable reason of a plan's entries whose current reason is one of currentReasons.
   */
  public void updateUnfulfillableReasonBulk(long planUid, CoreEnums.UnfulfillableReason[] currentReasons,
      CoreEnums.UnfulfillableReason replacementReason) throws SharedCoreException;

  /**
   * Replaces the unfulfillable reason for a single file.
   */
  public void updateUnfulfillableReasonForSingleFile(long planUid, byte[] fileId,
      CoreEnums.UnfulfillableReason currentReason, CoreEnums.UnfulfillableReason replacementReason)
      throws SharedCoreException;

  /**
   * Replaces the unfulfillable reason for the file tree under the given path.
   */
  public void updateUnfulfillableReasonForFileTree(long planUid, String path,
      CoreEnums.UnfulfillableReason currentReason, CoreEnums.UnfulfillableReason replacementReason)
      throws SharedCoreException;

  /**
   * Marks the canonical file event of the given file unfulfilled.
   */
  public void markCanonicalFileEventUnfulfilled(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Marks the file events of the given file unfulfilled.
   */
  public void markFileEventsUnfulfilled(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Marks all File Events for a plan unfulfilled.
   */
  public void markFileEventsUnfulfilledForPlan(long planUid) throws SharedCoreException;

  /**
   * Marks an event as published
   */
  public void markEventPublished(long planUid, long eventId) throws SharedCoreException;

  /**
   * Marks an event as unpublished
   */
  public void markEventUnpublished(long planUid, long eventId) throws SharedCoreException;

  /**
   * Resets the retry attempt counter for this event.
   */
  public void resetNumAttempts(long planId, long eventId) throws SharedCoreException;

  /**
   * Resets the fulfillment info for all events on a plan.
   */
  public void resetAllFulfillmentInfo(long planId) throws SharedCoreException;

  /**
   * Deletes an event.
   */
  public void deleteEvent(long planUid, long eventId) throws SharedCoreException;

  /**
   * Inserts an external file ID entry into the event store.
   */
  public void putExternalFileId(CoreExternalFileId externalFileId) throws SharedCoreException;

  /**
   * Retrieves an external file ID entry from the event store.
   */
  public CoreExternalFileId getExternalFileId(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Retrieves the external file ID entries of a plan with the given external ID.
   */
  public CoreExternalFileId[] getExternalFileIdsByPlanUidAndExternalId(long planUid, String externalFileId)
      throws SharedCoreException;

  /**
   * Deletes an external file ID entry from the event store.
   */
  public void deleteExternalFileId(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Retrieves the archive file version for a given plan and file ID.
   */
  public CoreArchiveFileVersion getArchiveFileVersion(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Retrieves the archive file versions for a given plan and file IDs.
   */
  public CoreArchiveFileVersion[] getArchiveFileVersionsByKeys(long planUid, byte[][] fileIds)
      throws SharedCoreException;

  /**
   * Retrieves the archive file versions that have events in the given event DB.
   */
  public CoreArchiveFileVersion[] getArchiveFileVersionsInEventDB(long planUid, long eventDBId)
      throws SharedCoreException;

  /**
   * Stores an archive file version.
   */
  public void putArchiveFileVersion(CoreArchiveFileVersion archiveFileVersion, boolean replace)
      throws SharedCoreException;

  /**
   * Deletes an existing archive file version entry.
   */
  public void deleteArchiveFileVersion(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Retrieves the FSFV corresponding to the given plan and file ID pair.
   */
  public CoreFileSystemFileVersion getFSFileVersion(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Retrieves the FSFVs corresponding to the given plan and file IDs.
   */
  public CoreFileSystemFileVersion[] getFSFileVersionsByKeys(long planUid, byte[][] fileIds) throws SharedCoreException;

  /**
   * Returns all file system file versions matching the given criteria.
   */
  public CoreFileSystemFileVersion[] getFSFileVersionsByCriteria(CoreFileSystemFileVersionCriteria criteria)
      throws SharedCoreException;

  /**
   * Retrieves all FSFVs that are children of the given parent file ID.
   */
  public CoreFileSystemFileVersion[] getChildFSFileVersions(long planUid, byte[] parentFileId)
      throws SharedCoreException;

  /**
   * Retrieves the implicitly created FSFVs of a plan older than a given time.
   */
  public CoreFileSystemFileVersion[] getImplicitlyCreatedFSFileVersionsBefore(long planUid, long ts)
      throws SharedCoreException;

  /**
   * Retrieves the FSFVs matching a given pattern.
   * 
   * @param limit limit on result count
   */
  public CoreFileSystemFileVersion[] getFSFileVersionsByFilePattern(long planUid, String pattern, long limit)
      throws SharedCoreException;

  /**
   * Inserts an FSFV.
   */
  public void insertFSFileVersion(CoreFileSystemFileVersion fsFileVersion, boolean replace) throws SharedCoreException;

  /**
   * Inserts a batch of FSFVs.
   * 
   * @return the operations that failed
   */
  public CoreFailedEventStoreOperation[] insertFSFileVersions(CoreFileSystemFileVersion[] versions, boolean replace) throws SharedCoreException;

  /**
   * Updates the stored FSFV only if it matches the given snapshot.
   * 
   * @return whether the FSFV was updated
   */
  public boolean updateFSFileVersionIfMatchesSnapshot(CoreFileSystemFileVersion fsFileVersion,
      CoreFileSystemFileVersionSnapshot snapshot) throws SharedCoreException;

  /**
   * Deletes an existing FSFV.
   */
  public void deleteFSFileVersion(long planUid, byte[] fileId) throws SharedCoreException;

  /**
   * Deletes the file system file versions of the file tree at the given path.
   */
  public void deleteFSFileVersionsForFileTree(long planUid, String path) throws SharedCoreException;
}
