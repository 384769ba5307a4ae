/*
 * Collects optional filters for a file system file version query and turns them into a native
 * c42_fsfv_criteria. Every field starts null and is set through its setter. toNative creates an
 * empty criteria object and forwards only the fields that were set, so an unset filter is not
 * applied.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.EventStoreJNA.c42_fsfv_criteria;

public class CoreFileSystemFileVersionCriteria {
  private Long    planUid;
  private byte[]  fileId;
  private byte[]  checksum;      // null means not added to criteria
  private String  where;
  private Long    maxResults;
  private Long    offset;
  private Boolean deletedOnDisk; // null means not added to criteria

  /**
   * Each call creates a new native criteria object. The null checks decide which native setters
   * run, so calling a setter with null removes a filter set earlier.
   */
  c42_fsfv_criteria toNative() {
    c42_fsfv_criteria criteria = EventStoreJNA.c42_fsfv_criteria_create();
    if (planUid != null) {
      EventStoreJNA.c42_fsfv_criteria_set_plan_uid(criteria, planUid);
    }
    if (fileId != null) {
      EventStoreJNA.c42_fsfv_criteria_set_file_id(criteria, fileId);
    }
    if (checksum != null) {
      EventStoreJNA.c42_fsfv_criteria_set_checksum(criteria, checksum);
    }
    if (where != null) {
      EventStoreJNA.c42_fsfv_criteria_set_where(criteria, where);
    }
    if (maxResults != null) {
      EventStoreJNA.c42_fsfv_criteria_set_max_results(criteria, maxResults);
    }
    if (offset != null) {
      EventStoreJNA.c42_fsfv_criteria_set_offset(criteria, offset);
    }
    if (deletedOnDisk != null) {
      EventStoreJNA.c42_fsfv_criteria_set_deleted_on_disk(criteria, deletedOnDisk);
    }
    return criteria;
  }

  public void setPlanUid(Long planUid) {
    this.planUid = planUid;
  }

  /**
   * Null is accepted and clears the file id filter. A non-null id is validated before it is
   * stored, and setChecksum follows the same rule.
   */
  public void setFileId(byte[] fileId) {
    SafetyChecks.validateNullableFileId(fileId);
    this.fileId = fileId;
  }

  public void setChecksum(byte[] checksum) {
    SafetyChecks.validateNullableSHA256Checksum(checksum);
    this.checksum = checksum;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  public void setMaxResults(Long maxResults) {
    this.maxResults = maxResults;
  }

  public void setOffset(Long offset) {
    this.offset = offset;
  }

  public void setDeletedOnDisk(Boolean deletedOnDisk) {
    this.deletedOnDisk = deletedOnDisk;
  }
}
