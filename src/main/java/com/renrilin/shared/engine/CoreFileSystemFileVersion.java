/*
 * Holds one immutable file system file version record and converts it to and from the native
 * c42_fsfv handle of the EventStoreJNA bindings. A version is built either from Java values, which
 * are validated first, or by reading each field through the native getters, and toNative goes the
 * other way through c42_fsfv_create. Both directions translate two optional values: a missing
 * checksum is null in Java and the NULL_SHA256_CHECKSUM sentinel natively, and a missing version
 * vector is null in Java and a NULL pointer natively. areEqual compares every field by value,
 * including array contents.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.SyncState;
import com.renrilin.shared.engine.EventStoreJNA.c42_fsfv;
import com.renrilin.shared.engine.EventStoreJNA.c42_version_vector;
import com.sun.jna.Pointer;

import java.util.Arrays;

public class CoreFileSystemFileVersion {
  private final long                        planUid;
  private final byte[]                      fileId;
  private final FileType                    fileType;
  private final boolean                     implicitlyCreated;
  private final long                        lastModifiedTs;
  private final long                        lastModifiedLocalTs;
  private final long                        numBytes;
  private final String                      path;
  private final byte[]                      checksum;
  private final boolean                     isOwner;
  private final boolean                     deletedOnDisk;
  private final byte[]                      parentFileId;
  private final long                        versionTs;
  private final CoreVersionVector           vvec;
  private final String                      userUid;
  private final SyncState                   syncState;

  public CoreFileSystemFileVersion(long planUid, byte[] fileId, FileType fileType, boolean implicitlyCreated,
      long lastModifiedTs, long lastModifiedLocalTs, long numBytes, String path, byte[] checksum, boolean isOwner,
      boolean deletedOnDisk, byte[] parentFileId, long versionTs, CoreVersionVector vvec, String userUid,
      SyncState syncState) {

    // Validation runs before any field is assigned, so a rejected argument leaves no partly built
    // object. vvec and userUid are not checked, so either may be null, which hasVersionVector and
    // hasUserUid then report as absent.
    SafetyChecks.validateFileId(fileId);
    SafetyChecks.validateNotNull(fileType);
    SafetyChecks.validateNotNull(path);
    SafetyChecks.validateNullableSHA256Checksum(checksum);
    SafetyChecks.validateFileId(parentFileId);
    SafetyChecks.validateNotNull(syncState);

    this.planUid = planUid;
    this.fileId = fileId;
    this.fileType = fileType;
    this.implicitlyCreated = implicitlyCreated;
    this.lastModifiedTs = lastModifiedTs;
    this.lastModifiedLocalTs = lastModifiedLocalTs;
    this.numBytes = numBytes;
    this.path = path;
    // A Java-supplied checksum also passes through the native conversion, so an array equal to
    // NULL_SHA256_CHECKSUM is stored as null and getChecksum returns null for it.
    this.checksum = nullableSHA256ChecksumFromNative(checksum);
    this.isOwner = isOwner;
    this.deletedOnDisk = deletedOnDisk;
    this.parentFileId = parentFileId;
    this.versionTs = versionTs;
    this.vvec = vvec;
    this.userUid = userUid;
    this.syncState = syncState;
  }

  /**
   * Builds the version from a native record by calling one getter per field. The integer codes for
   * file type and sync state are mapped back through FileType.fromInt and SyncState.fromInt.
   */
  CoreFileSystemFileVersion(c42_fsfv nativeVersion) {
    planUid = EventStoreJNA.c42_fsfv_get_plan_uid(nativeVersion);
    fileId = EventStoreJNA.c42_fsfv_get_file_id(nativeVersion).getBytes();
    fileType = FileType.fromInt(EventStoreJNA.c42_fsfv_get_file_type(nativeVersion));
    implicitlyCreated = EventStoreJNA.c42_fsfv_get_implicitly_created(nativeVersion);
    lastModifiedTs = EventStoreJNA.c42_fsfv_get_last_modified_ts(nativeVersion);
    lastModifiedLocalTs = EventStoreJNA.c42_fsfv_get_last_modified_local_ts(nativeVersion);
    numBytes = EventStoreJNA.c42_fsfv_get_num_bytes(nativeVersion);
    path = EventStoreJNA.c42_fsfv_get_path(nativeVersion);
    checksum = nullableSHA256ChecksumFromNative(EventStoreJNA.c42_fsfv_get_checksum(nativeVersion).getBytes());
    isOwner = EventStoreJNA.c42_fsfv_get_is_owner(nativeVersion);
    deletedOnDisk = EventStoreJNA.c42_fsfv_get_deleted_on_disk(nativeVersion);
    parentFileId = EventStoreJNA.c42_fsfv_get_parent_file_id(nativeVersion).getBytes();
    versionTs = EventStoreJNA.c42_fsfv_get_version_ts(nativeVersion);
    // Optional fields are read only when the matching has-function reports them, and are set to
    // null otherwise.
    if (EventStoreJNA.c42_fsfv_has_version_vector(nativeVersion)) {
      vvec = new CoreVersionVector(EventStoreJNA.c42_fsfv_get_version_vector(nativeVersion));
    }
    else {
      vvec = null;
    }
    if (EventStoreJNA.c42_fsfv_has_user_uid(nativeVersion)) {
      userUid = EventStoreJNA.c42_fsfv_get_user_uid(nativeVersion);
    }
    else {
      userUid = null;
    }
    syncState = SyncState.fromInt(EventStoreJNA.c42_fsfv_get_sync_state(nativeVersion));
  }

  /**
   * Converts a checksum in the native representation to a nullable one, treating NULL_SHA256_CHECKSUM as null.
   * 
   * @return null if checksum equals NULL_SHA256_CHECKSUM, checksum otherwise
   */
  private static byte[] nullableSHA256ChecksumFromNative(byte[] checksum) {
    // Arrays.equals compares contents, so any array holding the sentinel's bytes maps to null. A
    // null input differs from the sentinel and is returned as null.
    return Arrays.equals(checksum, EventStoreJNA.NULL_SHA256_CHECKSUM) ? null : checksum;
  }

  /**
   * Converts a nullable checksum to the native representation, where null is written as NULL_SHA256_CHECKSUM.
   * 
   * @return checksum if checksum is not null, NULL_SHA256_CHECKSUM otherwise
   */
  private static byte[] nullableSHA256ChecksumToNative(byte[] checksum) {
    return checksum == null ? EventStoreJNA.NULL_SHA256_CHECKSUM : checksum;
  }

  /**
   * Compare all fields to determine object equality.
   */
  public static boolean areEqual(CoreFileSystemFileVersion lhs, CoreFileSystemFileVersion rhs) {
    // Both arguments must be non-null, because the first getter call throws NullPointerException
    // otherwise. Fields are checked in declaration order, and the first difference returns false.
    if (lhs.getPlanUid() != rhs.getPlanUid()) {
      return false;
    }
    if (!Arrays.equals(lhs.getFileId(), rhs.getFileId())) {
      return false;
    }
    if (lhs.getFileType() != rhs.getFileType()) {
      return false;
    }
    if (lhs.getImplicitlyCreated() != rhs.getImplicitlyCreated()) {
      return false;
    }
    if (lhs.getLastModifiedTs() != rhs.getLastModifiedTs()) {
      return false;
    }
    if (lhs.getLastModifiedLocalTs() != rhs.getLastModifiedLocalTs()) {
      return false;
    }
    if (lhs.getNumBytes() != rhs.getNumBytes()) {
      return false;
    }
    if (!lhs.getPath().equals(rhs.getPath())) {
      return false;
    }
    // Arrays.equals treats two null checksums as equal, so two versions without a checksum match
    // here.
    if (!Arrays.equals(lhs.getChecksum(), rhs.getChecksum())) {
      return false;
    }
    if (lhs.getIsOwner() != rhs.getIsOwner()) {
      return false;
    }
    if (lhs.getDeletedOnDisk() != rhs.getDeletedOnDisk()) {
      return false;
    }
    if (!Arrays.equals(lhs.getParentFileId(), rhs.getParentFileId())) {
      return false;
    }
    if (lhs.getVersionTs() != rhs.getVersionTs()) {
      return false;
    }
    // CoreVersionVector.areEqual accepts nulls, so two versions without vectors compare equal,
    // while a vector missing on only one side makes them differ.
    if (!CoreVersionVector.areEqual(lhs.getVersionVector(), rhs.getVersionVector())) {
      return false;
    }
    // userUid may be null on either side. Both null counts as equal, and one null does not.
    if (lhs.getUserUid() == null) {
      if (rhs.getUserUid() != null) {
        return false;
      }
    }
    else if (!lhs.getUserUid().equals(rhs.getUserUid())) {
      return false;
    }
    if (lhs.getSyncState() != rhs.getSyncState()) {
      return false;
    }

    return true;
  }

  /**
   * A null checksum is sent as NULL_SHA256_CHECKSUM. A null vector is wrapped as a
   * c42_version_vector over Pointer.NULL, and otherwise toPointer serializes the vector into newly
   * allocated memory. The enums are passed as their integer values.
   */
  c42_fsfv toNative() {
    return EventStoreJNA.c42_fsfv_create(planUid, fileId, fileType.getValue(), implicitlyCreated, lastModifiedTs,
        lastModifiedLocalTs, numBytes, path, nullableSHA256ChecksumToNative(checksum), isOwner, deletedOnDisk,
        parentFileId, versionTs, new c42_version_vector((vvec == null) ? Pointer.NULL : vvec.toPointer()), userUid,
        syncState.getValue());
  }

  public long getPlanUid() {
    return planUid;
  }

  /**
   * Returns the stored array itself, not a copy, so changes a caller makes to it alter this
   * version.
   */
  public byte[] getFileId() {
    return fileId;
  }

  public FileType getFileType() {
    return fileType;
  }

  public boolean getImplicitlyCreated() {
    return implicitlyCreated;
  }

  public long getLastModifiedTs() {
    return lastModifiedTs;
  }

  public long getLastModifiedLocalTs() {
    return lastModifiedLocalTs;
  }

  public long getNumBytes() {
    return numBytes;
  }

  public String getPath() {
    return path;
  }

  /**
   * Null when no checksum is recorded, never the NULL_SHA256_CHECKSUM sentinel, because both
   * constructors pass the checksum through nullableSHA256ChecksumFromNative.
   */
  public byte[] getChecksum() {
    return checksum;
  }

  public boolean getIsOwner() {
    return isOwner;
  }

  public boolean getDeletedOnDisk() {
    return deletedOnDisk;
  }

  public byte[] getParentFileId() {
    return parentFileId;
  }

  public long getVersionTs() {
    return versionTs;
  }

  public boolean hasVersionVector() {
    return vvec != null;
  }

  public CoreVersionVector getVersionVector() {
    return vvec;
  }

  public boolean hasUserUid() {
    return userUid != null;
  }

  public String getUserUid() {
    return userUid;
  }

  public SyncState getSyncState() {
    return syncState;
  }

}
