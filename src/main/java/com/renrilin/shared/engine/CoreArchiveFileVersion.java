package com.renrilin.shared.engine;

import java.util.Arrays;

/**
 * Class representing a file version in the archive.
 */
public class CoreArchiveFileVersion {
    
    private final long planUid;
    private final byte[] fileId;
    private final byte[] versionId;
    private final CoreVersionVector vvec;
    
    /**
     * Construct a new CoreArchiveFileVersion object from the given values.
     * @param planUid the plan UID of this version
     * @param fileId the file ID of this version
     * @param versionId the version ID of this version
     * @param vvec the archive version vector of this version
     */
    public CoreArchiveFileVersion(long planUid, byte[] fileId, byte[] versionId, CoreVersionVector vvec) {
        // Rejects bad ids and a null version vector up front, so toNative never gets these values
        // in a failed state; planUid is not checked.
        SafetyChecks.validateFileId(fileId);
        SafetyChecks.validateVersionId(versionId);
        SafetyChecks.validateNotNull(vvec);
        
        this.planUid = planUid;
        // The arrays are kept as given and getters return the same arrays, so a change by either
        // caller shows up in this object.
        this.fileId = fileId;
        this.versionId = versionId;
        this.vvec = vvec;
    }
    
    /**
     * Given a native pointer to a c42_afv, convert it into a java CoreArchiveFileVersion object.
     * @param v native pointer to the version
     */
    CoreArchiveFileVersion(EventStoreJNA.c42_afv v) {
        // The Java fields come from values read out of the native version, and the version vector
        // is wrapped in a new CoreVersionVector.
        this.planUid = EventStoreJNA.c42_afv_get_plan_uid(v);
        this.fileId = EventStoreJNA.c42_afv_get_file_id(v).getBytes();
        this.versionId = EventStoreJNA.c42_afv_get_version_id(v).getBytes();
        this.vvec = new CoreVersionVector(EventStoreJNA.c42_afv_get_version_vector(v));
    }

    /**
     * Returns true if the two versions are equal, false otherwise.
     * @param lhs the left CoreArchiveFileVersion object
     * @param rhs the right CoreArchiveFileVersion object
     * @return true if the two objects are equal, false otherwise
     */
    public static boolean areEqual(CoreArchiveFileVersion lhs, CoreArchiveFileVersion rhs) {
        if(lhs.getPlanUid() != rhs.getPlanUid()) {
            return false;
        }

        if(!Arrays.equals(lhs.getFileId(), rhs.getFileId())) {
            return false;
        }

        if(!Arrays.equals(lhs.getVersionId(), rhs.getVersionId())) {
            return false;
        }


        if(!CoreVersionVector.areEqual(lhs.getVersionVector(), rhs.getVersionVector())) {
            return false;
        }

        return true;
    }
    
    /**
     * Builds a new native version from the current fields each time it is called.
     */
    EventStoreJNA.c42_afv toNative() {
        return EventStoreJNA.c42_afv_create(planUid, fileId, versionId, vvec.toPointer());
    }
    
    public long getPlanUid() {
        return planUid;
    }
    
    public byte[] getFileId() {
        return fileId;
    }
    
    public byte[] getVersionId() {
        return versionId;
    }
    
    public CoreVersionVector getVersionVector() {
        return vvec;
    }
    
}
