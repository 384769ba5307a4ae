/*
 * Copies the counters out of the native c42_eventstore_plan_deletion_stats struct once, at
 * construction, into public final longs. ICoreEventStore.deletePlan returns this object.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.EventStoreJNA.c42_eventstore_plan_deletion_stats;

/**
 * Counts of entries removed from each event store table when a plan is deleted.
 */
public class CorePlanDeletionStats {
  public final long numEventsDeleted;
  public final long numArchiveFileVersionsDeleted;
  public final long numFileSystemFileVersionsDeleted;

  public final long numQuickSharePoliciesDeleted;
  public final long numQuickShareFileVersionsDeleted;
  public final long numQuickShareACLMembershipsDeleted;
  public final long numQuickShareACLEntriesDeleted;
  public final long numQuickShareDownloadCountsDeleted;

  /**
   * Only primitive struct fields are read, so after construction the object holds its own values
   * and keeps no reference to nativeStats. Each Java field takes the struct field with the
   * matching name.
   */
  CorePlanDeletionStats(c42_eventstore_plan_deletion_stats nativeStats) {
    this.numEventsDeleted = nativeStats.num_events_deleted;
    this.numArchiveFileVersionsDeleted = nativeStats.num_archive_file_versions_deleted;
    this.numFileSystemFileVersionsDeleted = nativeStats.num_filesystem_file_versions_deleted;

    this.numQuickSharePoliciesDeleted = nativeStats.num_quickshare_policies_deleted;
    this.numQuickShareFileVersionsDeleted = nativeStats.num_quickshare_file_versions_deleted;
    this.numQuickShareACLMembershipsDeleted = nativeStats.num_quickshare_acl_memberships_deleted;
    this.numQuickShareACLEntriesDeleted = nativeStats.num_quickshare_acl_entries_deleted;
    this.numQuickShareDownloadCountsDeleted = nativeStats.num_quickshare_download_counts_deleted;
  }
}
