/*
 * Carries the expected numBytes and SHA-256 checksum that updateFSFileVersionIfMatchesSnapshot
 * takes. toNative creates a native snapshot and copies in only the values that were set, so a null
 * value is left out.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.EventStoreJNA.c42_fsfv_snapshot;

public class CoreFileSystemFileVersionSnapshot {
  private Long   numBytes;
  private byte[] checksum;

  public c42_fsfv_snapshot toNative() {
    c42_fsfv_snapshot snap = EventStoreJNA.c42_fsfv_snapshot_create();
    if (numBytes != null) {
      EventStoreJNA.c42_fsfv_snapshot_set_num_bytes(snap, numBytes);
    }
    if (checksum != null) {
      EventStoreJNA.c42_fsfv_snapshot_set_checksum(snap, checksum);
    }
    return snap;
  }

  public void setNumBytes(Long numBytes) {
    this.numBytes = numBytes;
  }

  public void setSHA256Checksum(byte[] checksum) {
    SafetyChecks.validateNullableSHA256Checksum(checksum);
    this.checksum = checksum;
  }
}
