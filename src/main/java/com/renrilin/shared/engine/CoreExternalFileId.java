package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.EventStoreJNA.*;

import java.util.Arrays;

/**
 * A class which pairs an external file identifier with its corresponding CrashPlan file id.
 */
public class CoreExternalFileId
{
    /**
     * All fields are final, but fileId is the caller's own array, not a copy, so changes to that
     * array show through here.
     */
    private final long     planUid;
    private final byte[]   fileId;
    private final String   externalId;

    /**
     * Constructor which completely initializes a new {@code CoreExternalFileId} based on supplied arguments.  All parameters
     * must be non-<tt>null</tt>.
     *
     * @param planUid
     *            the planUid to which the file belongs
     * @param fileId
     *            the CrashPlan file id
     * @param externalId
     *            the externally defined identifier which will correspond to the supplied CrashPlan {@code fileId}.
     */
    public CoreExternalFileId(final long planUid, final byte[] fileId, final String externalId)
    {
        // planUid is a primitive and cannot be null; fileId and externalId are checked before any
        // field is assigned.
        SafetyChecks.validateFileId(fileId);
        SafetyChecks.validateNotNull(externalId);

        this.planUid = planUid;
        this.fileId = fileId;
        this.externalId = externalId;
    }

    /**
     * Constructor used internally for initializing this object from a native external file id instance.
     *
     * @param nativeEfi
     *            a native external file id instance to construct from
     */
    CoreExternalFileId(final EventStoreJNA.c42_efi nativeEfi)
    {
        this.planUid = c42_efi_get_plan_uid(nativeEfi);
        this.fileId = c42_efi_get_file_id(nativeEfi).getBytes();
        this.externalId = c42_efi_get_external_id(nativeEfi);
    }

    /**
     * Function which transforms this object into a live native external file id instance.
     *
     * @return a newly allocated {@link EventStoreJNA.c42_efi} instance
     */
    EventStoreJNA.c42_efi toNative()
    {
        // Each call creates a new native instance.
        return c42_efi_create(this.planUid, this.fileId, this.externalId);
    }

    /**
     * Static function which compares two {@code CoreExternalFileId} instances for equality. Function basically checks that all fields
     * are equal to one another.
     *
     * @param lhs
     *            a non-{@code null} {@code CoreExternalFileId} instance
     * @param rhs
     *            a non-{@code null} {@code CoreExternalFileId} instance
     * @return {@code true} if the two instance are equivalent; otherwise {@code false}
     */
    public static boolean areEqual(final CoreExternalFileId lhs, final CoreExternalFileId rhs)
    {
        if (lhs.getPlanUid() != rhs.getPlanUid())
        {
            return false;
        }
        // Arrays.equals compares the contents of the file ids, not the array references.
        if (!Arrays.equals(lhs.getFileId(), rhs.getFileId()))
        {
            return false;
        }
        // Both arguments must be non-null; a null externalId in lhs would throw, though the public
        // constructor rules that out.
        if (!lhs.getExternalId().equals(rhs.getExternalId()))
        {
            return false;
        }
        return true;
    }

    public long getPlanUid()
    {
        return this.planUid;
    }

    public byte[] getFileId()
    {
        return this.fileId;
    }

    public String getExternalId()
    {
        return this.externalId;
    }
}
