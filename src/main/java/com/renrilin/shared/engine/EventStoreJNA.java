/*
 * Binds Java to the event-store functions of the native c42core library through JNA. A static
 * block registers this class. Opaque PointerType subclasses carry native handles, and Structure
 * subclasses mirror C structs through their field order. Callers open a store handle and pass it
 * to query or update functions that return an error handle and fill PointerByReference and
 * LongByReference out-parameters. They wrap any returned address in the matching handle class and
 * free each native array with its named destroy function, giving the same count. Criteria and
 * snapshot objects are created, filled through setters, passed to a query, then destroyed.
 */
package com.renrilin.shared.engine;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only constants, nested types and bodiless static native methods that depend on the
 * registration below; each method's name and parameter types form the contract with the native
 * side, so changing either breaks the link or the call.
 */
class EventStoreJNA {

    /**
     * Byte length of a SHA-256 digest; c42_SHA256_checksum.getBytes copies exactly this many bytes
     * from native memory.
     */
    public static final int SHA256_CHECKSUM_LENGTH = 32;
    /**
     * MD5 digest length; c42_MD5_checksum.getBytes reads this many bytes.
     */
    public static final int MD5_CHECKSUM_LENGTH = 16;
    /**
     * Sizes both the inline version_id array of c42_quickshare_file_version and the bytes
     * c42_version_id.getBytes reads.
     */
    public static final int VERSION_ID_LENGTH = 16;
    /**
     * Sizes the inline file_id array of c42_quickshare_file_version and the bytes
     * c42_file_id.getBytes reads.
     */
    public static final int FILE_ID_LENGTH = 16;
    /**
     * Zero-filled array of the SHA-256 length, because a new byte array starts with every element
     * zero.
     */
    public static final byte[] NULL_SHA256_CHECKSUM = new byte[SHA256_CHECKSUM_LENGTH];
    /**
     * Zero-filled array of the MD5 length.
     */
    public static final byte[] NULL_MD5_CHECKSUM = new byte[MD5_CHECKSUM_LENGTH];

    static {
        // Runs once, when the class is initialized, so the first use of any member triggers it; if
        // registration throws, class initialization fails and every later use of the class fails
        // as well.
        JNAUtil.register(EventStoreJNA.class, "c42core");
    }

    /**
     * Opaque handle to an open store; Java never dereferences its address, it only passes it back
     * into c42_eventstore_* calls until c42_eventstore_destroy.
     */
    static public class c42_eventstore extends PointerType {
        /**
         * JNA builds PointerType return values through a public no-argument constructor, so this
         * one must stay public.
         */
        public c42_eventstore() {
        }

        /**
         * Lets package code wrap a raw Pointer, such as one read from an out-parameter, as this
         * handle type.
         */
        c42_eventstore(Pointer address) {
            super(address);
        }
    }

    /**
     * Error handle returned by the store operations and also read as a field of
     * c42_failed_eventstore_op; c42_eventstore_error_destroy frees one.
     */
    static public class c42_eventstore_error extends PointerType {
        public c42_eventstore_error() {
        }

        c42_eventstore_error(Pointer address) {
            super(address);
        }
    }

    /**
     * Event handle: c42_event_create makes an empty one, the setters fill it and the has/get pairs
     * read it back.
     */
    static public class c42_event extends PointerType {
        public c42_event() {
        }

        c42_event(Pointer address) {
            super(address);
        }
    }

    /**
     * Handle built by c42_efi_create from a plan uid, file-ID bytes and an external id string, and
     * freed by c42_efi_destroy.
     */
    static public class c42_efi extends PointerType {
        public c42_efi() {
        }

        c42_efi(Pointer address) {
            super(address);
        }
    }

    /**
     * Handle built by c42_afv_create and read through the c42_afv_get_* functions; c42_afv_destroy
     * frees it.
     */
    static public class c42_afv extends PointerType {
        public c42_afv() {
        }

        c42_afv(Pointer address) {
            super(address);
        }
    }

    /**
     * Handle built by c42_fsfv_create, stored through insert_fsfv and read through the
     * c42_fsfv_get_* functions; c42_fsfv_destroy frees it.
     */
    static public class c42_fsfv extends PointerType {
        public c42_fsfv() {
        }

        c42_fsfv(Pointer address) {
            super(address);
        }
    }

    /**
     * Handle passed into c42_fsfv_create and returned by the afv and fsfv version-vector getters.
     */
    static public class c42_version_vector extends PointerType {
        public c42_version_vector() {
        }

        c42_version_vector(Pointer address) {
            super(address);
        }
    }

    /**
     * Address of file-ID bytes returned by getters; the address alone says nothing about the
     * length, which getBytes supplies.
     */
    static public class c42_file_id extends PointerType {
        public c42_file_id() {
        }

        c42_file_id(Pointer address) {
            super(address);
        }

        /**
         * Returns null for a NULL address rather than reading. Otherwise it copies FILE_ID_LENGTH
         * bytes from offset 0 into a new Java array, so with a length of 16 it copies bytes 0
         * through 15.
         */
        byte[] getBytes() {
            if (getPointer() == Pointer.NULL) return null;
            byte[] data = new byte[EventStoreJNA.FILE_ID_LENGTH];
            getPointer().read(0, data, 0, data.length);
            return data;
        }
    }

    static public class c42_version_id extends PointerType {
        public c42_version_id() {
        }

        c42_version_id(Pointer address) {
            super(address);
        }

        /**
         * Same rule as the file ID: null for a NULL address, otherwise a fresh array of
         * VERSION_ID_LENGTH bytes read from offset 0.
         */
        byte[] getBytes() {
            if (getPointer() == Pointer.NULL) return null;
            byte[] data = new byte[EventStoreJNA.VERSION_ID_LENGTH];
            getPointer().read(0, data, 0, data.length);
            return data;
        }
    }

    static public class c42_SHA256_checksum extends PointerType {
        public c42_SHA256_checksum() {
        }

        c42_SHA256_checksum(Pointer address) {
            super(address);
        }

        /**
         * Copies SHA256_CHECKSUM_LENGTH bytes, so a non-NULL address yields a 32-byte array and a
         * NULL address yields null.
         */
        byte[] getBytes() {
            if (getPointer() == Pointer.NULL) return null;
            byte[] data = new byte[EventStoreJNA.SHA256_CHECKSUM_LENGTH];
            getPointer().read(0, data, 0, data.length);
            return data;
        }
    }

    static public class c42_MD5_checksum extends PointerType {
        public c42_MD5_checksum() {
        }

        c42_MD5_checksum(Pointer address) {
            super(address);
        }

        /**
         * Copies MD5_CHECKSUM_LENGTH bytes, 16 in all, or returns null when the address is NULL.
         */
        byte[] getBytes() {
            if (getPointer() == Pointer.NULL) return null;
            byte[] data = new byte[EventStoreJNA.MD5_CHECKSUM_LENGTH];
            getPointer().read(0, data, 0, data.length);
            return data;
        }
    }

    /**
     * Event filter handle: create it with c42_event_criteria_create, apply the setters, pass it to
     * get_events_by_criteria or get_event_count_by_criteria, then free it with
     * c42_event_criteria_destroy.
     */
    static public class c42_event_criteria extends PointerType {
        public c42_event_criteria() {
        }

        c42_event_criteria(Pointer address) {
            super(address);
        }
    }

    /**
     * fsfv filter handle with the same create, set, query, destroy order; get_fsfvs_by_criteria
     * consumes it.
     */
    static public class c42_fsfv_criteria extends PointerType {
        public c42_fsfv_criteria() {
        }

        c42_fsfv_criteria(Pointer address) {
            super(address);
        }
    }

    /**
     * Holds a byte count and a checksum set through its setters and is passed beside an fsfv to
     * c42_eventstore_update_fsfv_if_matches_snapshot; c42_fsfv_snapshot_destroy frees it.
     */
    static public class c42_fsfv_snapshot extends PointerType {
        public c42_fsfv_snapshot() {
        }

        c42_fsfv_snapshot(Pointer address) {
            super(address);
        }
    }

    /**
     * Output struct for c42_eventstore_delete_plan. By default JNA passes a Structure argument as
     * a pointer to its native copy and reads the fields back after the call, so the counters hold
     * the native figures once the call returns. Eight 64-bit fields make a 64-byte struct with no
     * padding.
     */
    static public class c42_eventstore_plan_deletion_stats extends Structure {
        public long num_events_deleted;
        public long num_filesystem_file_versions_deleted;
        public long num_archive_file_versions_deleted;
        public long num_quickshare_policies_deleted;
        public long num_quickshare_file_versions_deleted;
        public long num_quickshare_acl_memberships_deleted;
        public long num_quickshare_acl_entries_deleted;
        public long num_quickshare_download_counts_deleted;

        /**
         * JNA lays fields out in exactly this order, so it must match the native struct and name
         * every public field, or JNA throws while computing the layout.
         */
        protected List getFieldOrder() {
            return Arrays.asList("num_events_deleted", "num_filesystem_file_versions_deleted", "num_archive_file_versions_deleted",
                    "num_quickshare_policies_deleted", "num_quickshare_file_versions_deleted", "num_quickshare_acl_memberships_deleted",
                    "num_quickshare_acl_entries_deleted", "num_quickshare_download_counts_deleted");
        }
    }

    /**
     * One element of the array that insert_events or insert_fsfvs returns through out_failed_ops:
     * item_index comes first, then an error handle.
     */
    static public class c42_failed_eventstore_op extends Structure {
        public long item_index;
        public c42_eventstore_error error;

        /**
         * Binds to the native memory at p, and read() copies it into the fields at once, so the
         * values are a snapshot taken at construction; build these before the array is destroyed.
         */
        public c42_failed_eventstore_op(Pointer p) {
            super(p);
            read();
        }

        /**
         * A 64-bit long followed by a pointer-sized handle, so on a 64-bit platform each element
         * takes 16 bytes and element n starts at offset n times 16.
         */
        protected List getFieldOrder() {
            return Arrays.asList("item_index", "error");
        }
    }

    /**
     * Mirror of a native policy record: longs are 64-bit, ints 32-bit, and each String is a C char
     * pointer. insert_quickshare_policy takes it as input, and the Pointer constructor reads one
     * from memory.
     */
    static public class c42_quickshare_policy extends Structure {
        public long plan_uid;
        public long quickshare_uid;
        public long quickshare_version_uid;
        public String policy_creator_uid;
        public long policy_creation_ts;
        public String quickshare_creator_uid;
        public long quickshare_creation_ts;
        public int quickshare_api_version;
        public int enabled;
        public String friendly_name__optional;
        public String notes__optional;

        /**
         * JNA allocates native memory for a policy built in Java through this constructor.
         */
        public c42_quickshare_policy() { super(); }
        /**
         * Maps onto native memory at the given address and reads it immediately, so later native
         * changes are not seen without another read().
         */
        public c42_quickshare_policy(Pointer p) { super(p); read(); }

        /**
         * Marker subtype; JNA passes a ByReference structure as a pointer wherever a struct
         * pointer is expected.
         */
        public static class ByReference extends c42_quickshare_policy implements Structure.ByReference {}

        /**
         * When the struct is written, JNA places each String in native memory it manages, and a
         * null String field becomes a NULL pointer.
         */
        protected List getFieldOrder() {
            return Arrays.asList("plan_uid", "quickshare_uid", "quickshare_version_uid", "policy_creator_uid", "policy_creation_ts",
                    "quickshare_creator_uid", "quickshare_creation_ts", "quickshare_api_version", "enabled",
                    "friendly_name__optional", "notes__optional");
        }
    }

    /**
     * The two byte arrays sit inline rather than as pointers, so the struct is exactly
     * FILE_ID_LENGTH + VERSION_ID_LENGTH = 32 bytes.
     */
    static public class c42_quickshare_file_version extends Structure {
        /**
         * JNA sizes the native struct from this array's length, so copy ID bytes into it rather
         * than replacing it with an array of another length.
         */
        public byte[] file_id = new byte[FILE_ID_LENGTH];
        public byte[] version_id = new byte[VERSION_ID_LENGTH];

        public c42_quickshare_file_version() { super(); }
        public c42_quickshare_file_version(Pointer p) { super(p); read(); }

        /**
         * Serves as the files argument of insert_quickshare_policy, where it is the first of
         * num_files structs laid out back to back, a layout JNA's Structure.toArray produces from
         * one instance.
         */
        public static class ByReference extends c42_quickshare_file_version implements Structure.ByReference {}

        protected List getFieldOrder() {
            return Arrays.asList("file_id", "version_id");
        }
    }

    /**
     * Mixes 64-bit fields, pointer-sized String fields and 32-bit ints; JNA inserts the platform's
     * alignment padding so the offsets match the C struct.
     */
    static public class c42_quickshare_acl_entry extends Structure {
        public long acl_entry_id;
        public long rank;
        public String org_uids__optional;
        public String user_uids__optional;
        public long max_downloads;
        public long expiration_time;
        public String password__optional;
        public int access_type;
        public int is_direct_download;

        public c42_quickshare_acl_entry() { super(); }
        public c42_quickshare_acl_entry(Pointer p) { super(p); read(); }

        /**
         * Serves as the acl_entries argument of insert_quickshare_policy, pointing at the first of
         * num_acl_entries contiguous entries.
         */
        public static class ByReference extends c42_quickshare_acl_entry implements Structure.ByReference {}

        /**
         * The order must follow the native struct: reordering, for example, access_type before
         * password__optional would shift every later offset.
         */
        protected List getFieldOrder() {
            return Arrays.asList("acl_entry_id", "rank", "org_uids__optional", "user_uids__optional",
                                 "max_downloads", "expiration_time", "password__optional",
                                 "access_type", "is_direct_download");
        }
    }

    /**
     * Five 64-bit fields, so each record is 40 bytes and an array of three takes 120.
     */
    static public class c42_quickshare_download_count extends Structure {
        public long plan_uid;
        public long quickshare_uid;
        public long acl_entry_id;
        public long destination_guid;
        public long download_count;

        public c42_quickshare_download_count() { super(); }
        public c42_quickshare_download_count(Pointer p) { super(p); read(); }

        /**
         * Used for the download_counts argument of put_quickshare_download_counts, the first of
         * num_download_counts contiguous records.
         */
        public static class ByReference extends c42_quickshare_download_count implements Structure.ByReference {}

        protected List getFieldOrder() {
            return Arrays.asList("plan_uid", "quickshare_uid", "acl_entry_id", "destination_guid", "download_count");
        }
    }

    /**
     * Policy filter handle: create it, apply setters, pass it to the policy query or count
     * functions, then free it with c42_quickshare_policy_criteria_destroy.
     */
    static public class c42_quickshare_policy_criteria extends PointerType {
        public c42_quickshare_policy_criteria() {
        }

        c42_quickshare_policy_criteria(Pointer address) {
            super(address);
        }
    }

    /**
     * Opens a store rooted at data_dir; the returned handle is the first argument of every store
     * call and is released with c42_eventstore_destroy.
     */
    static native c42_eventstore c42_eventstore_create_with_flags(String data_dir, int flags);

    /**
     * After this call the handle's address must not be passed to any other function.
     */
    static native void c42_eventstore_destroy(c42_eventstore eventstore);

    static native void c42_eventstore_error_destroy(c42_eventstore_error error);

    /**
     * Takes the address read from out_failed_ops together with the count written to
     * out_num_failed_ops by the same insert call.
     */
    static native void c42_destroy_failed_eventstore_ops_array(Pointer failed_ops, long num_failed_ops);

    /**
     * Waits at most timeout_ms milliseconds; a true result means the lock was taken and is paired
     * with c42_eventstore_unlock.
     */
    static native boolean c42_eventstore_try_lock(c42_eventstore eventstore, long timeout_ms);

    static native void c42_eventstore_unlock(c42_eventstore eventstore);

    /**
     * Returns an empty event to fill through the setters before insert_event; c42_event_destroy
     * frees it.
     */
    static native c42_event c42_event_create();

    static native void c42_event_destroy(c42_event event);

    /**
     * Fields without a has_ companion are read directly; those with one are checked first, because
     * a get result alone does not show whether the value is present.
     */
    static native long c42_event_get_plan_uid(c42_event event);

    static native long c42_event_get_event_uid(c42_event event);

    static native int c42_event_get_event_type(c42_event event);

    static native long c42_event_get_event_ts(c42_event event);

    static native String c42_event_get_creator_uid(c42_event event);

    static native long c42_event_get_device_guid(c42_event event);

    static native boolean c42_event_has_received_from_device_guid(c42_event event);

    static native long c42_event_get_received_from_device_guid(c42_event event);

    static native boolean c42_event_get_published(c42_event event);

    static native int c42_event_get_encryption_cipher_code(c42_event event);

    static native boolean c42_event_has_fulfilled_ts(c42_event event);

    static native long c42_event_get_fulfilled_ts(c42_event event);

    static native boolean c42_event_has_first_attempt_ts(c42_event event);

    static native long c42_event_get_first_attempt_ts(c42_event event);

    static native boolean c42_event_has_last_attempt_ts(c42_event event);

    static native long c42_event_get_last_attempt_ts(c42_event event);

    static native boolean c42_event_has_num_attempts(c42_event event);

    static native int c42_event_get_num_attempts(c42_event event);

    static native boolean c42_event_has_unfulfillable_reason(c42_event event);

    static native int c42_event_get_unfulfillable_reason(c42_event event);

    static native boolean c42_event_has_file_id(c42_event event);

    /**
     * Returns an address into the event; call getBytes on it to copy the 16 bytes out.
     */
    static native c42_file_id c42_event_get_file_id(c42_event event);

    static native boolean c42_event_has_file_path(c42_event event);

    static native String c42_event_get_file_path(c42_event event);

    static native boolean c42_event_has_file_encrypted_path(c42_event event);

    /**
     * Returns the start of the bytes and writes their count into out_length, so copy them with
     * getByteArray(0, out_length.getValue()); a length of 48 reads 48 bytes.
     */
    static native Pointer c42_event_get_file_encrypted_path(c42_event event, IntByReference out_length);

    static native boolean c42_event_has_file_type(c42_event event);

    static native int c42_event_get_file_type(c42_event event);

    static native boolean c42_event_has_file_num_bytes(c42_event event);

    static native long c42_event_get_file_num_bytes(c42_event event);

    static native boolean c42_event_has_file_last_modified_ts(c42_event event);

    static native long c42_event_get_file_last_modified_ts(c42_event event);

    static native boolean c42_event_has_file_version(c42_event event);

    static native int c42_event_get_file_version(c42_event event);

    static native boolean c42_event_has_file_metadata_available(c42_event event);

    static native boolean c42_event_get_file_metadata_available(c42_event event);

    static native boolean c42_event_has_quickshare_uid(c42_event event);

    static native long c42_event_get_quickshare_uid(c42_event event);

    static native boolean c42_event_has_num_shared_items(c42_event event);

    static native int c42_event_get_num_shared_items(c42_event event);

    static native boolean c42_event_has_version_id(c42_event event);

    /**
     * Returns an address whose getBytes copies VERSION_ID_LENGTH bytes.
     */
    static native c42_version_id c42_event_get_version_id(c42_event event);

    static native boolean c42_event_has_notice_key(c42_event event);

    static native String c42_event_get_notice_key(c42_event event);

    static native boolean c42_event_has_notice_data(c42_event event);

    static native String c42_event_get_notice_data(c42_event event);

    static native boolean c42_event_has_encrypted_internal_payload(c42_event event);

    /**
     * Same length-out pattern as the encrypted path: the pointer gives the start and out_length
     * the byte count to copy.
     */
    static native Pointer c42_event_get_encrypted_internal_payload(c42_event event, IntByReference out_length);

    static native boolean c42_event_has_unencrypted_internal_payload_checksum(c42_event event);

    /**
     * The returned address yields 16 bytes through c42_MD5_checksum.getBytes.
     */
    static native c42_MD5_checksum c42_event_get_unencrypted_internal_payload_checksum(c42_event event);

    static native void c42_event_set_event_uid(c42_event event, long val);

    static native void c42_event_set_plan_uid(c42_event event, long val);

    static native void c42_event_set_event_type(c42_event event, int val);

    static native void c42_event_set_event_ts(c42_event event, long val);

    static native void c42_event_set_creator_uid(c42_event event, String val);

    static native void c42_event_set_device_guid(c42_event event, long val);

    static native void c42_event_set_received_from_device_guid(c42_event event, long val);

    static native void c42_event_set_published(c42_event event, boolean val);

    static native void c42_event_set_encryption_cipher_code(c42_event event, int val);

    static native void c42_event_set_fulfilled_ts(c42_event event, long val);

    static native void c42_event_set_first_attempt_ts(c42_event event, long val);

    static native void c42_event_set_last_attempt_ts(c42_event event, long val);

    static native void c42_event_set_num_attempts(c42_event event, int val);

    static native void c42_event_set_unfulfillable_reason(c42_event event, int val);

    /**
     * The byte array should hold FILE_ID_LENGTH bytes, the length c42_file_id.getBytes reads back.
     */
    static native void c42_event_set_file_id(c42_event event, byte[] val);

    static native void c42_event_set_file_path(c42_event event, String val);

    /**
     * The byte count travels separately from the array, mirroring the out_length of the matching
     * getter; length should not exceed val.length.
     */
    static native void c42_event_set_file_encrypted_path(c42_event event, byte[] val, int length);

    static native void c42_event_set_file_type(c42_event event, int val);

    static native void c42_event_set_file_num_bytes(c42_event event, long val);

    static native void c42_event_set_file_last_modified_ts(c42_event event, long val);

    static native void c42_event_set_file_version(c42_event event, int val);

    static native void c42_event_set_file_metadata_available(c42_event event, boolean val);

    static native void c42_event_set_quickshare_uid(c42_event event, long val);

    static native void c42_event_set_num_shared_items(c42_event event, int val);

    /**
     * Pass VERSION_ID_LENGTH bytes, matching what c42_version_id.getBytes reads.
     */
    static native void c42_event_set_version_id(c42_event event, byte[] val);

    static native void c42_event_set_notice_key(c42_event event, String val);

    static native void c42_event_set_notice_data(c42_event event, String val);

    /**
     * Takes the payload bytes and an explicit length, mirroring
     * c42_event_get_encrypted_internal_payload.
     */
    static native void c42_event_set_encrypted_internal_payload(c42_event event, byte[] val, int length);

    /**
     * Pass MD5_CHECKSUM_LENGTH bytes, the length the matching getter reads back.
     */
    static native void c42_event_set_unencrypted_internal_payload_checksum(c42_event event, byte[] val);

    static native c42_efi c42_efi_create(long plan_uid, byte[] file_id, String external_id);

    static native void c42_efi_destroy(c42_efi efi);

    static native String c42_efi_get_external_id(c42_efi efi);

    static native c42_file_id c42_efi_get_file_id(c42_efi efi);

    static native long c42_efi_get_plan_uid(c42_efi efi);

    /**
     * version_vector is a raw Pointer here, while c42_fsfv_create takes a c42_version_vector
     * handle, so an existing handle is passed as handle.getPointer().
     */
    static native c42_afv c42_afv_create(long plan_uid, byte[] file_id, byte[] version_id, Pointer version_vector);

    static native void c42_afv_destroy(c42_afv afv);

    static native long c42_afv_get_plan_uid(c42_afv afv);

    static native c42_file_id c42_afv_get_file_id(c42_afv afv);

    static native c42_version_id c42_afv_get_version_id(c42_afv afv);

    static native c42_version_vector c42_afv_get_version_vector(c42_afv afv);

    /**
     * Arguments are positional and many share a type (three booleans, five longs, two ints, three
     * byte arrays, two Strings), so swapped values still compile. checksum pairs with
     * c42_fsfv_get_checksum, which reads SHA256_CHECKSUM_LENGTH bytes.
     */
    static native c42_fsfv c42_fsfv_create(long plan_uid, byte[] file_id, int file_type, boolean implicitly_created, long last_modified_ts, long last_modified_local_ts, long num_bytes, String path, byte[] checksum, boolean is_owner, boolean deleted_on_disk, byte[] parent_file_id, long version_ts, c42_version_vector version_vector, String user_uid, int sync_state);

    static native void c42_fsfv_destroy(c42_fsfv fsfv);

    static native long c42_fsfv_get_plan_uid(c42_fsfv fsfv);

    static native c42_file_id c42_fsfv_get_file_id(c42_fsfv fsfv);

    static native int c42_fsfv_get_file_type(c42_fsfv fsfv);

    static native boolean c42_fsfv_get_implicitly_created(c42_fsfv fsfv);

    static native long c42_fsfv_get_last_modified_ts(c42_fsfv fsfv);

    static native long c42_fsfv_get_last_modified_local_ts(c42_fsfv fsfv);

    static native long c42_fsfv_get_num_bytes(c42_fsfv fsfv);

    static native String c42_fsfv_get_path(c42_fsfv fsfv);

    static native c42_SHA256_checksum c42_fsfv_get_checksum(c42_fsfv fsfv);

    static native boolean c42_fsfv_get_is_owner(c42_fsfv fsfv);

    static native boolean c42_fsfv_get_deleted_on_disk(c42_fsfv fsfv);

    static native c42_file_id c42_fsfv_get_parent_file_id(c42_fsfv fsfv);

    static native long c42_fsfv_get_version_ts(c42_fsfv fsfv);

    /**
     * Check before c42_fsfv_get_version_vector, since the getter alone does not signal absence.
     */
    static native boolean c42_fsfv_has_version_vector(c42_fsfv fsfv);

    static native c42_version_vector c42_fsfv_get_version_vector(c42_fsfv fsfv);

    /**
     * Check before reading user_uid, as with the other has_ functions.
     */
    static native boolean c42_fsfv_has_user_uid(c42_fsfv fsfv);

    static native String c42_fsfv_get_user_uid(c42_fsfv fsfv);

    static native int c42_fsfv_get_sync_state(c42_fsfv fsfv);

    static native c42_event_criteria c42_event_criteria_create();

    static native void c42_event_criteria_destroy(c42_event_criteria event_criteria);

    static native void c42_event_criteria_set_plan_uid(c42_event_criteria event_criteria, long plan_uid);

    static native void c42_event_criteria_set_file_id(c42_event_criteria event_criteria, byte[] file_id);

    static native void c42_event_criteria_set_min_timestamp(c42_event_criteria event_criteria, long timestamp);

    static native void c42_event_criteria_set_max_timestamp(c42_event_criteria event_criteria, long timestamp);

    static native void c42_event_criteria_set_min_id(c42_event_criteria event_criteria, long id);

    static native void c42_event_criteria_set_max_id(c42_event_criteria event_criteria, long id);

    static native void c42_event_criteria_set_min_file_last_modified_ts(c42_event_criteria event_criteria, long min_last_modified_ts);

    static native void c42_event_criteria_set_max_file_last_modified_ts(c42_event_criteria event_criteria, long max_last_modified_ts);

    static native void c42_event_criteria_set_creator_uid(c42_event_criteria event_criteria, String creator_uid_like);

    /**
     * The count travels separately from the int array and should equal the number of entries
     * meant.
     */
    static native void c42_event_criteria_set_event_types(c42_event_criteria event_criteria, int[] event_types, int num_event_types);

    static native void c42_event_criteria_set_event_classes(c42_event_criteria event_criteria, int[] event_classes, int num_event_classes);

    static native void c42_event_criteria_set_published(c42_event_criteria event_criteria, boolean published);

    static native void c42_event_criteria_set_fulfilled(c42_event_criteria event_criteria, boolean fulfilled);

    /**
     * Takes a free-form String condition, unlike the typed setters around it.
     */
    static native void c42_event_criteria_set_where(c42_event_criteria event_criteria, String where);

    static native void c42_event_criteria_set_order(c42_event_criteria event_criteria, int order);

    static native void c42_event_criteria_set_max_results(c42_event_criteria event_criteria, long max_results);

    static native void c42_event_criteria_set_offset(c42_event_criteria event_criteria, long offset);

    /**
     * Both import functions return an error handle, like the query functions.
     */
    static native c42_eventstore_error c42_eventstore_import_from_server(c42_eventstore eventstore, String src_dir);

    static native c42_eventstore_error c42_eventstore_import_from_android(c42_eventstore eventstore, String src_file_path);

    /**
     * The diagnostics block comes back through out_plan_info and is freed with
     * c42_destroy_plan_diagnostics.
     */
    static native c42_eventstore_error c42_eventstore_get_plan_diagnostics(c42_eventstore eventstore, long plan_uid, int flags, PointerByReference out_plan_info);

    static native void c42_destroy_plan_diagnostics(Pointer plan_info);

    /**
     * stats is filled in place; see c42_eventstore_plan_deletion_stats for how JNA reads the
     * counters back.
     */
    static native c42_eventstore_error c42_eventstore_delete_plan(c42_eventstore eventstore, long plan_uid, c42_eventstore_plan_deletion_stats stats);

    /**
     * The uid array and its count come back through two out-parameters and are freed together with
     * c42_destroy_plan_uids_array.
     */
    static native c42_eventstore_error c42_eventstore_get_all_plan_uids(c42_eventstore eventstore, PointerByReference out_plan_uids, LongByReference out_num_plans);

    static native void c42_destroy_plan_uids_array(Pointer plan_uids, long num_plans);

    /**
     * On return out_event.getValue() holds the event's address, which the c42_event(Pointer)
     * constructor wraps for use with the getters.
     */
    static native c42_eventstore_error c42_eventstore_get_event(c42_eventstore eventstore, long plan_uid, long event_uid, PointerByReference out_event);

    static native c42_eventstore_error c42_eventstore_get_canonical_event_by_file_id(c42_eventstore eventstore, long plan_uid, byte[] file_id, PointerByReference out_event);

    static native c42_eventstore_error c42_eventstore_get_canonical_event_by_quickshare_uid(c42_eventstore eventstore, long plan_uid, long quickshare_uid, PointerByReference out_event);

    static native c42_eventstore_error c42_eventstore_get_latest_file_event(c42_eventstore eventstore, long plan_uid, byte[] file_id, PointerByReference out_event);

    static native c42_eventstore_error c42_eventstore_get_latest_quickshare_event(c42_eventstore eventstore, long plan_uid, long quickshare_uid, PointerByReference out_event);

    /**
     * start and max_results select a window of results; the events array and its count are freed
     * together with c42_destroy_events_array.
     */
    static native c42_eventstore_error c42_eventstore_get_canonical_file_events(c42_eventstore eventstore, long plan_uid, long start, long max_results, PointerByReference out_events, LongByReference out_num_events);

    /**
     * The criteria handle is only read here, so one handle can serve several calls before it is
     * destroyed.
     */
    static native c42_eventstore_error c42_eventstore_get_events_by_criteria(c42_eventstore eventstore, c42_event_criteria event_criteria, PointerByReference out_events, LongByReference out_num_events);

    static native c42_eventstore_error c42_eventstore_get_events_for_file(c42_eventstore eventstore, long plan_uid, byte[] file_id, long max_results, PointerByReference out_events, LongByReference out_num_events);

    static native c42_eventstore_error c42_eventstore_get_events_by_id(c42_eventstore eventstore, long plan_uid, long[] event_uids, long num_event_uids, PointerByReference out_events, LongByReference out_num_events);

    /**
     * All file IDs travel in one byte array beside num_file_ids; with packed 16-byte IDs, three
     * IDs would take 48 bytes.
     */
    static native c42_eventstore_error c42_eventstore_get_canonical_events_by_file_ids(c42_eventstore eventstore, long plan_uid, byte[] file_ids, long num_file_ids, PointerByReference out_events, LongByReference out_num_events);

    /**
     * This returns two arrays with one shared count. Free out_events with c42_destroy_events_array
     * and out_retry_delays with c42_destroy_timestamps_array, both with that count.
     */
    static native c42_eventstore_error c42_eventstore_get_events_for_fulfillment(c42_eventstore eventstore, long plan_uid, long max_results, long[] exclude_event_ids, long num_exclude_event_ids, LongByReference before_ts, boolean include_permanently_unfulfillable, long now, PointerByReference out_events, PointerByReference out_retry_delays, LongByReference out_num_events);

    /**
     * The LongByReference arguments are pointers, so passing null for one sends a NULL pointer
     * instead of a value.
     */
    static native c42_eventstore_error c42_eventstore_get_detection_events_in_range(c42_eventstore eventstore, long plan_uid, int[] event_types, int num_event_types, LongByReference start_ts, LongByReference end_ts, LongByReference limit, long end_event_uid, long offset, PointerByReference out_events, LongByReference out_num_events);

    static native c42_eventstore_error c42_eventstore_get_events_between_boundaries_descending(c42_eventstore eventstore, long plan_uid, long begin_ts, long end_ts, long begin_event_uid, long end_event_uid, long max_results, PointerByReference out_events, LongByReference out_num_events);

    /**
     * Returns two parallel arrays with one count: free out_event_uids with
     * c42_destroy_event_uids_array and out_timestamps with c42_destroy_timestamps_array, both with
     * that count.
     */
    static native c42_eventstore_error c42_eventstore_get_event_id_timestamp_pairs_between_boundaries(c42_eventstore eventstore, long plan_uid, long begin_ts, long end_ts, long begin_event_uid, long end_event_uid, long max_results, PointerByReference out_event_uids, PointerByReference out_timestamps, LongByReference out_num_events);

    static native c42_eventstore_error c42_eventstore_get_event_count(c42_eventstore eventstore, long plan_uid, LongByReference out_count);

    static native c42_eventstore_error c42_eventstore_get_event_count_by_type(c42_eventstore eventstore, long plan_uid, int[] event_types, int num_event_types, LongByReference out_count);

    static native c42_eventstore_error c42_eventstore_get_event_count_by_criteria(c42_eventstore eventstore, c42_event_criteria event_criteria, LongByReference out_count);

    /**
     * The answer comes back as an int in out_has_events, not as a return value.
     */
    static native c42_eventstore_error c42_eventstore_has_events(c42_eventstore eventstore, long plan_uid, IntByReference out_has_events);

    /**
     * replace is passed straight through to the native insert; the event handle is not consumed by
     * the call.
     */
    static native c42_eventstore_error c42_eventstore_insert_event(c42_eventstore eventstore, c42_event event, boolean replace);

    /**
     * events points to a native array of num_events event handles. The operations returned in
     * out_failed_ops are freed with c42_destroy_failed_eventstore_ops_array.
     */
    static native c42_eventstore_error c42_eventstore_insert_events(c42_eventstore eventstore, Pointer events, long num_events, PointerByReference out_failed_ops, LongByReference out_num_failed_ops, boolean replace);

    static native c42_eventstore_error c42_eventstore_record_fulfillment_attempt(c42_eventstore eventstore, long plan_uid, long event_uid, int num_attempts, long attempt_ts, long next_retry_ts);

    static native c42_eventstore_error c42_eventstore_mark_event_fulfilled(c42_eventstore eventstore, long plan_uid, long event_uid, long fulfilled_ts);

    static native c42_eventstore_error c42_eventstore_mark_event_and_older_fulfilled(c42_eventstore eventstore, long plan_uid, long event_uid, long fulfilled_ts, byte[] file_id, long event_type);

    /**
     * reason is a pointer to an int, so null sends a NULL pointer.
     */
    static native c42_eventstore_error c42_eventstore_update_unfulfillable_reason(c42_eventstore eventstore, long plan_uid, long event_uid, IntByReference reason);

    static native c42_eventstore_error c42_eventstore_update_unfulfillable_reason_bulk(c42_eventstore eventstore, long plan_uid, int[] reasons, long num_reasons, IntByReference new_reason);

    /**
     * Takes old and new reasons as pointers to ints, so each may be null.
     */
    static native c42_eventstore_error c42_eventstore_update_unfulfillable_reason_for_single_file(c42_eventstore eventstore, long plan_uid, byte[] file_id, IntByReference old_reason, IntByReference new_reason);

    static native c42_eventstore_error c42_eventstore_update_unfulfillable_reason_for_file_tree(c42_eventstore eventstore, long plan_uid, String path_prefix, IntByReference old_reason, IntByReference new_reason);

    static native c42_eventstore_error c42_eventstore_mark_canonical_file_event_unfulfilled(c42_eventstore eventstore, long plan_uid, byte[] file_id);

    static native c42_eventstore_error c42_eventstore_mark_file_events_unfulfilled(c42_eventstore eventstore, long plan_uid, byte[] file_id);

    static native c42_eventstore_error c42_eventstore_mark_file_events_unfulfilled_for_plan(c42_eventstore eventstore, long plan_uid);

    static native c42_eventstore_error c42_eventstore_mark_event_published(c42_eventstore eventstore, long plan_uid, long event_uid);

    static native c42_eventstore_error c42_eventstore_mark_event_unpublished(c42_eventstore eventstore, long plan_uid, long event_uid);

    static native c42_eventstore_error c42_eventstore_reset_num_attempts(c42_eventstore eventstore, long plan_uid, long event_uid);

    static native c42_eventstore_error c42_eventstore_reset_all_fulfillment_info(c42_eventstore eventstore, long plan_uid);

    static native c42_eventstore_error c42_eventstore_delete_event(c42_eventstore eventstore, long plan_uid, long event_uid);

    /**
     * Takes the address from out_events and the count from out_num_events of the same call.
     */
    static native void c42_destroy_events_array(Pointer events, long num_events);

    static native void c42_destroy_event_uids_array(Pointer event_uids, long num_event_uids);

    static native void c42_destroy_timestamps_array(Pointer timestamps, long num_timestamps);

    /**
     * The efi handle is passed in and not consumed by the call.
     */
    static native c42_eventstore_error c42_eventstore_put_efi(c42_eventstore eventstore, c42_efi efi);

    static native c42_eventstore_error c42_eventstore_get_efi(c42_eventstore eventstore, long plan_uid, byte[] file_id, PointerByReference out_efi);

    /**
     * The efis array and its count are freed together with c42_destroy_efis_array.
     */
    static native c42_eventstore_error c42_eventstore_get_efis_by_external_id(c42_eventstore eventstore, long plan_uid, String external_id, PointerByReference out_efis, LongByReference out_num_efis);

    static native c42_eventstore_error c42_eventstore_delete_efi(c42_eventstore eventstore, long plan_uid, byte[] file_id);

    static native void c42_destroy_efis_array(Pointer efis, long num_efis);

    static native c42_eventstore_error c42_eventstore_get_afv(c42_eventstore eventstore, long plan_uid, byte[] file_id, PointerByReference out_afv);

    /**
     * Packs the file IDs into one byte array beside a count, like
     * get_canonical_events_by_file_ids; free results with c42_destroy_afvs_array.
     */
    static native c42_eventstore_error c42_eventstore_get_afvs_by_keys(c42_eventstore eventstore, long plan_uid, byte[] file_ids, long num_file_ids, PointerByReference out_afvs, LongByReference out_num_afvs);

    static native c42_eventstore_error c42_eventstore_get_afvs_in_eventdb(c42_eventstore eventstore, long plan_uid, long max_results, PointerByReference out_afvs, LongByReference out_num_afvs);

    /**
     * replace is passed straight through; the afv handle stays with the caller.
     */
    static native c42_eventstore_error c42_eventstore_put_afv(c42_eventstore eventstore, c42_afv afv, boolean replace);

    static native c42_eventstore_error c42_eventstore_delete_afv(c42_eventstore eventstore, long plan_uid, byte[] file_id);

    static native void c42_destroy_afvs_array(Pointer afvs, long num_afvs);

    /**
     * fsfv filters follow the same create, set, query, destroy order as event criteria.
     */
    static native c42_fsfv_criteria c42_fsfv_criteria_create();

    static native void c42_fsfv_criteria_destroy(c42_fsfv_criteria fsfv_criteria);

    static native void c42_fsfv_criteria_set_plan_uid(c42_fsfv_criteria fsfv_criteria, long plan_uid);

    static native void c42_fsfv_criteria_set_file_id(c42_fsfv_criteria fsfv_criteria, byte[] file_id);

    static native void c42_fsfv_criteria_set_checksum(c42_fsfv_criteria fsfv_criteria, byte[] checksum);

    static native void c42_fsfv_criteria_set_deleted_on_disk(c42_fsfv_criteria fsfv_criteria, boolean deleted_on_disk);

    static native void c42_fsfv_criteria_set_where(c42_fsfv_criteria fsfv_criteria, String where);

    static native void c42_fsfv_criteria_set_max_results(c42_fsfv_criteria fsfv_criteria, long max_results);

    static native void c42_fsfv_criteria_set_offset(c42_fsfv_criteria fsfv_criteria, long offset);

    static native c42_fsfv_snapshot c42_fsfv_snapshot_create();

    static native void c42_fsfv_snapshot_destroy(c42_fsfv_snapshot fsfv_snapshot);

    static native void c42_fsfv_snapshot_set_num_bytes(c42_fsfv_snapshot fsfv_snapshot, long num_bytes);

    static native void c42_fsfv_snapshot_set_checksum(c42_fsfv_snapshot fsfv_snapshot, byte[] checksum);

    /**
     * out_fsfv receives a single fsfv address that the c42_fsfv(Pointer) constructor can wrap.
     */
    static native c42_eventstore_error c42_eventstore_get_fsfv(c42_eventstore eventstore, long plan_uid, byte[] file_id, PointerByReference out_fsfv);

    static native c42_eventstore_error c42_eventstore_get_fsfvs_by_keys(c42_eventstore eventstore, long plan_uid, byte[] file_ids, long num_file_ids, PointerByReference out_fsfvs, LongByReference out_num_fsfvs);

    static native c42_eventstore_error c42_eventstore_get_fsfvs_by_criteria(c42_eventstore eventstore, c42_fsfv_criteria fsfv_criteria, PointerByReference out_fsfvs, LongByReference out_num_fsfvs);

    static native c42_eventstore_error c42_eventstore_get_child_fsfvs(c42_eventstore eventstore, long plan_uid, byte[] parent_file_id, PointerByReference out_fsfvs, LongByReference out_num_fsfvs);

    static native c42_eventstore_error c42_eventstore_get_implicitly_created_fsfvs_before(c42_eventstore eventstore, long plan_uid, long timestamp, PointerByReference out_fsfvs, LongByReference out_num_fsfvs);

    /**
     * The file_pattern String and max_results bound the query; results are freed with
     * c42_destroy_fsfvs_array.
     */
    static native c42_eventstore_error c42_eventstore_get_fsfvs_by_file_pattern(c42_eventstore eventstore, long plan_uid, String file_pattern, long max_results, PointerByReference out_fsfvs, LongByReference out_num_fsfvs);

    /**
     * The fsfv stays the caller's, to destroy after the call.
     */
    static native c42_eventstore_error c42_eventstore_insert_fsfv(c42_eventstore eventstore, c42_fsfv fsfv, boolean replace);

    /**
     * fsfvs points to num_fsfvs native handles. The operations returned in out_failed_ops have
     * their own count in out_num_failed_ops.
     */
    static native c42_eventstore_error c42_eventstore_insert_fsfvs(c42_eventstore eventstore, Pointer fsfvs, long num_fsfvs, PointerByReference out_failed_ops, LongByReference out_num_failed_ops, boolean replace);

    /**
     * Passes an fsfv and a snapshot and reports through out_updated, an int written by the native
     * side.
     */
    static native c42_eventstore_error c42_eventstore_update_fsfv_if_matches_snapshot(c42_eventstore eventstore, c42_fsfv fsfv, c42_fsfv_snapshot snapshot, IntByReference out_updated);

    /**
     * Reports whether a row changed through the int in out_updated.
     */
    static native c42_eventstore_error c42_eventstore_update_fsfv_sync_state(c42_eventstore eventstore, long plan_uid, byte[] file_id, int sync_state, IntByReference out_updated);

    static native c42_eventstore_error c42_eventstore_delete_fsfv(c42_eventstore eventstore, long plan_uid, byte[] file_id);

    /**
     * Works on a whole path prefix rather than a single file ID, like
     * update_unfulfillable_reason_for_file_tree.
     */
    static native c42_eventstore_error c42_eventstore_delete_fsfvs_for_file_tree(c42_eventstore eventstore, long plan_uid, String path_prefix);

    static native void c42_destroy_fsfvs_array(Pointer fsfvs, long num_fsfvs);

    /**
     * Policy filters follow the create, set, query, destroy order.
     */
    static native c42_quickshare_policy_criteria c42_quickshare_policy_criteria_create();

    static native void c42_quickshare_policy_criteria_destroy(c42_quickshare_policy_criteria policy_criteria);

    static native void c42_quickshare_policy_criteria_set_plan_uid(c42_quickshare_policy_criteria policy_criteria, long plan_uid);

    static native void c42_quickshare_policy_criteria_set_quickshare_uid(c42_quickshare_policy_criteria policy_criteria, long quickshare_uid);

    static native void c42_quickshare_policy_criteria_set_quickshare_version_uid(c42_quickshare_policy_criteria policy_criteria, long quickshare_version_uid);

    static native void c42_quickshare_policy_criteria_set_policy_creator_uid(c42_quickshare_policy_criteria policy_criteria, String policy_creator_uid);

    static native void c42_quickshare_policy_criteria_set_min_policy_creation_ts(c42_quickshare_policy_criteria policy_criteria, long min_policy_creation_ts);

    static native void c42_quickshare_policy_criteria_set_max_policy_creation_ts(c42_quickshare_policy_criteria policy_criteria, long max_policy_creation_ts);

    static native void c42_quickshare_policy_criteria_set_quickshare_creator_uid(c42_quickshare_policy_criteria policy_criteria, String quickshare_creator_uid);

    static native void c42_quickshare_policy_criteria_set_min_quickshare_creation_ts(c42_quickshare_policy_criteria policy_criteria, long min_quickshare_creation_ts);

    static native void c42_quickshare_policy_criteria_set_max_quickshare_creation_ts(c42_quickshare_policy_criteria policy_criteria, long max_quickshare_creation_ts);

    static native void c42_quickshare_policy_criteria_set_include_old_versions(c42_quickshare_policy_criteria policy_criteria, boolean include_old_versions);

    /**
     * All file IDs travel in one byte array beside num_file_ids.
     */
    static native void c42_quickshare_policy_criteria_set_file_ids(c42_quickshare_policy_criteria policy_criteria, byte[] file_ids, long num_file_ids);

    static native void c42_quickshare_policy_criteria_set_max_results(c42_quickshare_policy_criteria policy_criteria, long max_results);

    static native void c42_quickshare_policy_criteria_set_offset(c42_quickshare_policy_criteria policy_criteria, long offset);

    /**
     * The policy address comes back through out_policy and can be read with the
     * c42_quickshare_policy(Pointer) constructor.
     */
    static native c42_eventstore_error c42_eventstore_get_quickshare_policy(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long quickshare_version_uid, PointerByReference out_policy);

    static native c42_eventstore_error c42_eventstore_get_quickshare_policies_by_criteria(c42_eventstore eventstore, c42_quickshare_policy_criteria policy_criteria, PointerByReference out_policies, LongByReference out_num_policies);

    static native c42_eventstore_error c42_eventstore_get_quickshare_policy_count_by_criteria(c42_eventstore eventstore, c42_quickshare_policy_criteria policy_criteria, LongByReference out_count);

    /**
     * The file list and its count are freed together with c42_destroy_quickshare_file_list.
     */
    static native c42_eventstore_error c42_eventstore_get_file_list_for_quickshare_policy(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long quickshare_version_uid, PointerByReference out_files, LongByReference out_num_files);

    /**
     * The ACL entries and their count are freed together with c42_destroy_quickshare_acl.
     */
    static native c42_eventstore_error c42_eventstore_get_acl_for_quickshare_policy(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long quickshare_version_uid, PointerByReference out_acl_entries, LongByReference out_num_acl_entries);

    static native c42_eventstore_error c42_eventstore_get_total_download_count_for_quickshare_acl_entry(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long acl_entry_id, LongByReference out_count);

    /**
     * The download counts and their count are freed with
     * c42_destroy_quickshare_download_counts_array.
     */
    static native c42_eventstore_error c42_eventstore_get_download_counts_for_quickshare_from_destination(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long destination_guid, PointerByReference out_download_counts, LongByReference out_num_download_counts);

    /**
     * policy is passed as a pointer to its written copy, while files and acl_entries each point at
     * contiguous structs whose counts follow them.
     */
    static native c42_eventstore_error c42_eventstore_insert_quickshare_policy(c42_eventstore eventstore, c42_quickshare_policy policy, c42_quickshare_file_version.ByReference files, long num_files, c42_quickshare_acl_entry.ByReference acl_entries, long num_acl_entries);

    static native c42_eventstore_error c42_eventstore_put_quickshare_download_counts(c42_eventstore eventstore, c42_quickshare_download_count.ByReference download_counts, long num_download_counts);

    static native c42_eventstore_error c42_eventstore_increment_quickshare_download_count(c42_eventstore eventstore, long plan_uid, long quickshare_uid, long acl_entry_id, long destination_guid);

    /**
     * Takes the address and count from out_policies and out_num_policies of the same call.
     */
    static native void c42_destroy_quickshare_policies_array(Pointer policies, long num_policies);

    static native void c42_destroy_quickshare_file_list(Pointer files, long num_files);

    static native void c42_destroy_quickshare_acl(Pointer acl_entries, long num_acl_entries);

    static native void c42_destroy_quickshare_download_counts_array(Pointer download_counts, long num_download_counts);
}
