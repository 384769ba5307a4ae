/*
 * Holds one event as a plain Java object and converts it to and from the native c42_event handle
 * reached through EventStoreJNA. The package-private constructor copies fields out of a native
 * event, reading each optional field only when its c42_event_has_* test is true. toNative takes
 * the reverse path into a freshly created native event, writing optional fields only when they are
 * non-null, so a round trip keeps absent values absent. Eight fields (planUid, eventUid,
 * eventType, eventTs, creatorUid, deviceGuid, published, encryptionCipherCode) are always
 * transferred, while every other field uses null to mean absent. Getters and setters touch only
 * the Java copy; nothing reaches native code until toNative is called.
 */
package com.renrilin.shared.engine;

import static com.renrilin.shared.engine.EventStoreJNA.*;

import com.renrilin.shared.engine.CoreEnums.CipherCode;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.UnfulfillableReason;
import com.renrilin.shared.engine.EventStoreJNA.c42_event;
import com.sun.jna.ptr.IntByReference;

/**
 * Represents a single event.
 */
public class CoreEvent
{
    /**
     * Required fields: both constructors and toNative transfer the values unconditionally, and the
     * blank constructor starts the numeric ones at -1.
     */
    private long                                       planUid;
    private long                                       eventUid;
    private EventType                                  eventType;
    private long                                       eventTs;
    /**
     * Must stay non-null, because toNative passes it straight to c42_event_set_creator_uid; the
     * blank constructor seeds a non-null value and the setter validates.
     */
    private String                                     creatorUid;
    private long                                       deviceGuid;
    /**
     * Optional, like every field from fulfilledTs down: null means no value, the native
     * constructor leaves it null when the matching has-test is false, and toNative then makes no
     * setter call for it.
     */
    private Long                                       receivedFromDeviceGuid;
    private boolean                                    published;
    private CipherCode                                 encryptionCipherCode;
    private Long                                       fulfilledTs;
    private Long                                       firstAttemptTs;
    private Long                                       lastAttemptTs;
    private Integer                                    numAttempts;
    private UnfulfillableReason                        unfulfillableReason;
    /**
     * Byte-array fields are stored and returned by reference rather than copied, so changing an
     * array after a set or get also changes this event.
     */
    private byte[]                                     fileId;
    private String                                     filePath;
    /**
     * Unlike fileId and versionId, this array and encryptedInternalPayload cross the native
     * boundary with an explicit length, read back through an IntByReference.
     */
    private byte[]                                     fileEncryptedPath;
    private FileType                                   fileType;
    private Long                                       fileNumBytes;
    private Long                                       fileLastModifiedTs;
    private Integer                                    fileVersion;
    private Boolean                                    fileMetadataAvailable;
    private Long                                       quickshareUid;
    private Integer                                    numSharedItems;
    private byte[]                                     versionId;
    private String                                     noticeKey;
    private String                                     noticeData;
    private byte[]                                     encryptedInternalPayload;
    private byte[]                                     unencryptedInternalPayloadChecksum;

    /**
     * Constructs a blank CoreEvent.
     */
    public CoreEvent()
    {
        // Every required field gets a non-null placeholder, because toNative dereferences
        // eventType and encryptionCipherCode and passes creatorUid on without null checks. All
        // optional fields start as null, meaning absent.
        this.planUid      = -1;
        this.eventUid     = -1;
        this.eventType    = EventType.FileCreated;
        this.eventTs      = -1;
        this.creatorUid   = "";
        this.deviceGuid   = -1;
        this.receivedFromDeviceGuid        = null;
        this.published                     = false;
        this.encryptionCipherCode          = CipherCode.AES_256;
        this.fulfilledTs                   = null;
        this.firstAttemptTs                = null;
        this.lastAttemptTs                 = null;
        this.numAttempts                   = null;
        this.unfulfillableReason           = null;
        this.fileId                        = null;
        this.filePath                      = null;
        this.fileEncryptedPath             = null;
        this.fileType                      = null;
        this.fileNumBytes                  = null;
        this.fileLastModifiedTs            = null;
        this.fileVersion                   = null;
        this.fileMetadataAvailable         = null;
        this.quickshareUid                 = null;
        this.numSharedItems                = null;
        this.versionId                     = null;
        this.noticeKey                     = null;
        this.noticeData                    = null;
        this.encryptedInternalPayload      = null;
        this.unencryptedInternalPayloadChecksum = null;
    }

    /**
     * Constructs a CoreEvent from a native representation.
     *
     * @param nativeEvent
     *            The native representation of this event.
     */
    CoreEvent(final EventStoreJNA.c42_event nativeEvent)
    {
        // Required fields are read unconditionally. Integer codes become enums through
        // EventType.fromInt and CipherCode.fromInt.
        this.planUid = c42_event_get_plan_uid(nativeEvent);
        this.eventUid = c42_event_get_event_uid(nativeEvent);
        this.eventType = EventType.fromInt(c42_event_get_event_type(nativeEvent));
        this.eventTs = c42_event_get_event_ts(nativeEvent);
        this.creatorUid = c42_event_get_creator_uid(nativeEvent);
        this.deviceGuid = c42_event_get_device_guid(nativeEvent);
        // Each optional value is fetched only after its has-test succeeds; when the test fails the
        // field keeps Java's default null, which toNative later treats as absent.
        if (c42_event_has_received_from_device_guid(nativeEvent))
        {
            this.receivedFromDeviceGuid = c42_event_get_received_from_device_guid(nativeEvent);
        }
        this.published = c42_event_get_published(nativeEvent);
        this.encryptionCipherCode = CipherCode.fromInt(c42_event_get_encryption_cipher_code(nativeEvent));
        if (c42_event_has_fulfilled_ts(nativeEvent))
        {
            this.fulfilledTs = c42_event_get_fulfilled_ts(nativeEvent);
        }
        if (c42_event_has_first_attempt_ts(nativeEvent))
        {
            this.firstAttemptTs = c42_event_get_first_attempt_ts(nativeEvent);
        }
        if (c42_event_has_last_attempt_ts(nativeEvent))
        {
            this.lastAttemptTs = c42_event_get_last_attempt_ts(nativeEvent);
        }
        if (c42_event_has_num_attempts(nativeEvent))
        {
            this.numAttempts = c42_event_get_num_attempts(nativeEvent);
        }
        if (c42_event_has_unfulfillable_reason(nativeEvent))
        {
            this.unfulfillableReason = UnfulfillableReason.fromInt(c42_event_get_unfulfillable_reason(nativeEvent));
        }
        if (c42_event_has_file_id(nativeEvent))
        {
            // The native file id comes back as an object whose getBytes() supplies the Java array;
            // versionId and the payload checksum below follow the same pattern with no separate
            // length.
            this.fileId = c42_event_get_file_id(nativeEvent).getBytes();
        }
        if (c42_event_has_file_path(nativeEvent))
        {
            this.filePath = c42_event_get_file_path(nativeEvent);
        }
        if (c42_event_has_file_encrypted_path(nativeEvent))
        {
            // The native getter writes the buffer size into outLength, and JNA's
            // Pointer.getByteArray then copies exactly that many bytes from offset 0 into a new
            // Java array, so the field does not depend on native memory afterwards. For example, a
            // reported length of 48 yields a 48-byte array.
            final IntByReference outLength = new IntByReference();
            this.fileEncryptedPath = c42_event_get_file_encrypted_path(nativeEvent, outLength).getByteArray(0, outLength.getValue());
        }
        if (c42_event_has_file_type(nativeEvent))
        {
            this.fileType = FileType.fromInt(c42_event_get_file_type(nativeEvent));
        }
        if (c42_event_has_file_num_bytes(nativeEvent))
        {
            this.fileNumBytes = c42_event_get_file_num_bytes(nativeEvent);
        }
        if (c42_event_has_file_last_modified_ts(nativeEvent))
        {
            this.fileLastModifiedTs = c42_event_get_file_last_modified_ts(nativeEvent);
        }
        if (c42_event_has_file_version(nativeEvent))
        {
            this.fileVersion = c42_event_get_file_version(nativeEvent);
        }
        if (c42_event_has_file_metadata_available(nativeEvent))
        {
            this.fileMetadataAvailable = c42_event_get_file_metadata_available(nativeEvent);
        }
        if (c42_event_has_quickshare_uid(nativeEvent))
        {
            this.quickshareUid = c42_event_get_quickshare_uid(nativeEvent);
        }
        if (c42_event_has_num_shared_items(nativeEvent))
        {
            this.numSharedItems = c42_event_get_num_shared_items(nativeEvent);
        }
        if (c42_event_has_version_id(nativeEvent))
        {
            this.versionId = c42_event_get_version_id(nativeEvent).getBytes();
        }
        if (c42_event_has_notice_key(nativeEvent))
        {
            this.noticeKey = c42_event_get_notice_key(nativeEvent);
        }
        if (c42_event_has_notice_data(nativeEvent))
        {
            this.noticeData = c42_event_get_notice_data(nativeEvent);
        }
        if (c42_event_has_encrypted_internal_payload(nativeEvent))
        {
            // Same length-out pattern as the encrypted path: the value written to outLength bounds
            // the copy.
            final IntByReference outLength = new IntByReference();
            this.encryptedInternalPayload = c42_event_get_encrypted_internal_payload(nativeEvent, outLength).getByteArray(0, outLength.getValue());
        }
        if (c42_event_has_unencrypted_internal_payload_checksum(nativeEvent))
        {
            this.unencryptedInternalPayloadChecksum = c42_event_get_unencrypted_internal_payload_checksum(nativeEvent).getBytes();
        }
    }

    /**
     * Determines whether two CoreEvents are the same, as defined by "same" event UID and plan UID.
     *
     * @param a
     *   The first CoreEvent to compare.
     * @param b
     *   The second CoreEvent to compare.
     * @return
     *   true if the two events are both associated with the same event and plan, false otherwise.
     */
    static boolean areSameEventById(final CoreEvent a, final CoreEvent b)
    {
        // Identity is the (planUid, eventUid) pair only; timestamps, payloads and all other fields
        // are ignored. For example, plan 7/event 42 matches another plan 7/event 42 even if only
        // one is published, while plan 7/event 42 against plan 8/event 42 returns false at this
        // first test. Two blank events both carry -1 for both ids and so compare equal. A null
        // argument throws NullPointerException at the first field access.
        if (a.planUid != b.planUid)
        {
            return false;
        }
        else if (a.eventUid != b.eventUid)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Converts this CoreEvent to a native representation.
     *
     * @return
     *   The CoreEvent represented as a JNA c42_event.
     */
    EventStoreJNA.c42_event toNative()
    {
        // Creates a new native event on every call and keeps no reference to it, so repeated calls
        // give independent native events whose lifetime is up to the caller.
        final c42_event nativeEvent = c42_event_create();
        c42_event_set_plan_uid(nativeEvent, this.planUid);
        c42_event_set_event_uid(nativeEvent, this.eventUid);
        // This line and the cipher-code line below call getValue() with no null check, which is
        // why the constructor and setters keep both enum fields non-null.
        c42_event_set_event_type(nativeEvent, this.eventType.getValue());
        c42_event_set_event_ts(nativeEvent, this.eventTs);
        c42_event_set_creator_uid(nativeEvent, this.creatorUid);
        c42_event_set_device_guid(nativeEvent, this.deviceGuid);
        // Optional fields are written only when non-null, mirroring the has-test guards in the
        // native constructor; an absent field gets no setter call at all.
        if (this.receivedFromDeviceGuid != null)
        {
            c42_event_set_received_from_device_guid(nativeEvent, this.receivedFromDeviceGuid.longValue());
        }
        c42_event_set_published(nativeEvent, this.published);
        c42_event_set_encryption_cipher_code(nativeEvent, this.encryptionCipherCode.getValue());
        if (this.fulfilledTs != null)
        {
            c42_event_set_fulfilled_ts(nativeEvent, this.fulfilledTs.longValue());
        }
        if (this.firstAttemptTs != null)
        {
            c42_event_set_first_attempt_ts(nativeEvent, this.firstAttemptTs.longValue());
        }
        if (this.lastAttemptTs != null)
        {
            c42_event_set_last_attempt_ts(nativeEvent, this.lastAttemptTs.longValue());
        }
        if (this.numAttempts != null)
        {
            c42_event_set_num_attempts(nativeEvent, this.numAttempts.intValue());
        }
        if (this.unfulfillableReason != null)
        {
            c42_event_set_unfulfillable_reason(nativeEvent, this.unfulfillableReason.getValue());
        }
        if (this.fileId != null)
        {
            c42_event_set_file_id(nativeEvent, this.fileId);
        }
        if (this.filePath != null)
        {
            c42_event_set_file_path(nativeEvent, this.filePath);
        }
        if (this.fileEncryptedPath != null)
        {
            // The length is taken from the array when toNative runs. An empty array is still
            // written with length 0 rather than treated as absent; only null counts as absent.
            c42_event_set_file_encrypted_path(nativeEvent, this.fileEncryptedPath, this.fileEncryptedPath.length);
        }
        if (this.fileType != null)
        {
            c42_event_set_file_type(nativeEvent, this.fileType.getValue());
        }
        if (this.fileNumBytes != null)
        {
            c42_event_set_file_num_bytes(nativeEvent, this.fileNumBytes.longValue());
        }
        if (this.fileLastModifiedTs != null)
        {
            c42_event_set_file_last_modified_ts(nativeEvent, this.fileLastModifiedTs.longValue());
        }
        if (this.fileVersion != null)
        {
            c42_event_set_file_version(nativeEvent, this.fileVersion.intValue());
        }
        if (this.fileMetadataAvailable != null)
        {
            c42_event_set_file_metadata_available(nativeEvent, this.fileMetadataAvailable.booleanValue());
        }
        if (this.quickshareUid != null)
        {
            c42_event_set_quickshare_uid(nativeEvent, this.quickshareUid.longValue());
        }
        if (this.numSharedItems != null)
        {
            c42_event_set_num_shared_items(nativeEvent, this.numSharedItems.intValue());
        }
        if (this.versionId != null)
        {
            c42_event_set_version_id(nativeEvent, this.versionId);
        }
        if (this.noticeKey != null)
        {
            c42_event_set_notice_key(nativeEvent, this.noticeKey);
        }
        if (this.noticeData != null)
        {
            c42_event_set_notice_data(nativeEvent, this.noticeData);
        }
        if (this.encryptedInternalPayload != null)
        {
            // Same rule as the encrypted path: any non-null array, even an empty one, is sent
            // along with its current length.
            c42_event_set_encrypted_internal_payload(nativeEvent, this.encryptedInternalPayload, this.encryptedInternalPayload.length);
        }
        if (this.unencryptedInternalPayloadChecksum != null)
        {
            c42_event_set_unencrypted_internal_payload_checksum(nativeEvent, this.unencryptedInternalPayloadChecksum);
        }
        return nativeEvent;
    }

    public long getPlanUid()
    {
        return planUid;
    }

    public void setPlanUid(final long planUid)
    {
        this.planUid = planUid;
    }

    public long getEventUid()
    {
        return eventUid;
    }

    public void setEventUid(final long eventUid)
    {
        this.eventUid = eventUid;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public void setEventType(final EventType eventType)
    {
        // Validated through SafetyChecks because toNative calls getValue() on this field
        // unconditionally; the optional enum setters further down accept null as absent instead.
        SafetyChecks.validateNotNull(eventType);
        this.eventType = eventType;
    }

    public long getEventTs()
    {
        return eventTs;
    }

    public void setEventTs(final long eventTs)
    {
        this.eventTs = eventTs;
    }

    public String getCreatorUid()
    {
        return creatorUid;
    }

    public void setCreatorUid(final String creatorUid)
    {
        // Checked for the same reason: toNative hands creatorUid to native code on every call.
        SafetyChecks.validateNotNull(creatorUid);
        this.creatorUid = creatorUid;
    }

    public long getDeviceGuid()
    {
        return deviceGuid;
    }

    public void setDeviceGuid(final long deviceGuid)
    {
        this.deviceGuid = deviceGuid;
    }

    public Long getReceivedFromDeviceGuid()
    {
        return receivedFromDeviceGuid;
    }

    public void setReceivedFromDeviceGuid(final Long receivedFromDeviceGuid)
    {
        // Null clears the value, and toNative then omits it from the native event.
        this.receivedFromDeviceGuid = receivedFromDeviceGuid;
    }

    public boolean getPublished()
    {
        return published;
    }

    public void setPublished(final boolean published)
    {
        this.published = published;
    }

    public CipherCode getEncryptionCipherCode()
    {
        return encryptionCipherCode;
    }

    public void setEncryptionCipherCode(final CipherCode encryptionCipherCode)
    {
        // Kept non-null for toNative's unconditional getValue() call, like eventType.
        SafetyChecks.validateNotNull(encryptionCipherCode);
        this.encryptionCipherCode = encryptionCipherCode;
    }

    public Long getFulfilledTs()
    {
        return fulfilledTs;
    }

    public void setFulfilledTs(final Long fulfilledTs)
    {
        // Passing null marks the event as having no fulfilled timestamp; the same holds for the
        // attempt timestamps and count below.
        this.fulfilledTs = fulfilledTs;
    }

    public Long getFirstAttemptTs()
    {
        return firstAttemptTs;
    }

    public void setFirstAttemptTs(final Long firstAttemptTs)
    {
        this.firstAttemptTs = firstAttemptTs;
    }

    public Long getLastAttemptTs()
    {
        return lastAttemptTs;
    }

    public void setLastAttemptTs(final Long lastAttemptTs)
    {
        this.lastAttemptTs = lastAttemptTs;
    }

    public Integer getNumAttempts()
    {
        return numAttempts;
    }

    public void setNumAttempts(final Integer numAttempts)
    {
        this.numAttempts = numAttempts;
    }

    public UnfulfillableReason getUnfulfillableReason()
    {
        return unfulfillableReason;
    }

    public void setUnfulfillableReason(final UnfulfillableReason unfulfillableReason)
    {
        // Null means no reason recorded; toNative writes this code only when it is set.
        this.unfulfillableReason = unfulfillableReason;
    }

    public byte[] getFileId()
    {
        return fileId;
    }

    public void setFileId(final byte[] fileId)
    {
        // Passed to SafetyChecks.validateNullableFileId before being stored as given; of the other
        // array setters only setVersionId runs a check.
        SafetyChecks.validateNullableFileId(fileId);
        this.fileId = fileId;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(final String filePath)
    {
        this.filePath = filePath;
    }

    public byte[] getFileEncryptedPath()
    {
        return fileEncryptedPath;
    }

    public void setFileEncryptedPath(final byte[] fileEncryptedPath)
    {
        // Stored by reference; its contents and length are read only when toNative runs, so later
        // edits to the array show up there.
        this.fileEncryptedPath = fileEncryptedPath;
    }

    public FileType getFileType()
    {
        return fileType;
    }

    public void setFileType(final FileType fileType)
    {
        this.fileType = fileType;
    }

    public Long getFileNumBytes()
    {
        return fileNumBytes;
    }

    public void setFileNumBytes(final Long fileNumBytes)
    {
        this.fileNumBytes = fileNumBytes;
    }

    public Long getFileLastModifiedTs()
    {
        return fileLastModifiedTs;
    }

    public void setFileLastModifiedTs(final Long fileLastModifiedTs)
    {
        this.fileLastModifiedTs = fileLastModifiedTs;
    }

    public Integer getFileVersion()
    {
        return fileVersion;
    }

    public void setFileVersion(final Integer fileVersion)
    {
        this.fileVersion = fileVersion;
    }

    public Boolean getFileMetadataAvailable()
    {
        return fileMetadataAvailable;
    }

    public void setFileMetadataAvailable(final Boolean fileMetadataAvailable)
    {
        this.fileMetadataAvailable = fileMetadataAvailable;
    }

    public Long getQuickshareUid()
    {
        return quickshareUid;
    }

    public void setQuickshareUid(final Long quickshareUid)
    {
        this.quickshareUid = quickshareUid;
    }

    public Integer getNumSharedItems()
    {
        return numSharedItems;
    }

    public void setNumSharedItems(final Integer numSharedItems)
    {
        this.numSharedItems = numSharedItems;
    }

    public byte[] getVersionId()
    {
        return versionId;
    }

    public void setVersionId(final byte[] versionId)
    {
        // Checked by SafetyChecks.validateNullableVersionId before storing, parallel to setFileId.
        SafetyChecks.validateNullableVersionId(versionId);
        this.versionId = versionId;
    }

    public String getNoticeKey()
    {
        return noticeKey;
    }

    public void setNoticeKey(final String noticeKey)
    {
        this.noticeKey = noticeKey;
    }

    public String getNoticeData()
    {
        return noticeData;
    }

    public void setNoticeData(final String noticeData)
    {
        this.noticeData = noticeData;
    }

    public byte[] getEncryptedInternalPayload()
    {
        return encryptedInternalPayload;
    }

    public void setEncryptedInternalPayload(final byte[] encryptedInternalPayload)
    {
        // Stored as given with no check; toNative sends it with the array's length at that time.
        this.encryptedInternalPayload = encryptedInternalPayload;
    }

    public byte[] getUnencryptedInternalPayloadChecksum()
    {
        return unencryptedInternalPayloadChecksum;
    }

    public void setUnencryptedInternalPayloadChecksum(final byte[] unencryptedInternalPayloadChecksum)
    {
        // Stored as given; toNative sends it without an explicit length, as it does fileId and
        // versionId.
        this.unencryptedInternalPayloadChecksum = unencryptedInternalPayloadChecksum;
    }
}
