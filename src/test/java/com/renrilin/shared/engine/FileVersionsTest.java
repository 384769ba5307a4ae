/*
 * Checks the store's external file ids, archive file versions and file system file versions. It
 * covers round trips, keyed and batch reads, duplicates with and without replacement, criteria and
 * tree queries, snapshot-guarded updates and deletes. The fsfv helper derives most fields from one
 * number, so each expected result can be worked out from n.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import com.renrilin.shared.engine.CoreEnums.ErrorType;
import com.renrilin.shared.engine.CoreEnums.EventType;
import com.renrilin.shared.engine.CoreEnums.FileType;
import com.renrilin.shared.engine.CoreEnums.SyncState;
import java.util.Arrays;
import org.junit.Test;

public class FileVersionsTest extends StoreTestSupport {

    static final byte[] ROOT = fileId(100);

    /**
     * Entries with Long.MAX_VALUE and a negative value check that full signed 64-bit values
     * survive storage.
     */
    static CoreVersionVector vvec() {
        return new CoreVersionVector(2, new CoreVersionVectorEntry[] {
            new CoreVersionVectorEntry(11, 1), new CoreVersionVectorEntry(Long.MAX_VALUE, 2), new CoreVersionVectorEntry(-3, 3)});
    }

    /**
     * 32 bytes, the size of a SHA-256 digest, all set to n, so checksums built from the same n
     * compare equal.
     */
    static byte[] checksum(int n) {
        byte[] sum = new byte[32];
        Arrays.fill(sum, (byte) n);
        return sum;
    }

    /**
     * Fields scale with n, and even n sets the eleventh argument, the flag that the
     * deleted-on-disk criterion filters on below; the thirteenth argument, 100 times n, is what
     * getImplicitlyCreatedFSFileVersionsBefore compares.
     */
    static CoreFileSystemFileVersion fsfv(int n, String path, byte[] parent, boolean implicit, long size, byte[] checksum) {
        return new CoreFileSystemFileVersion(1, fileId(n), FileType.File, implicit, 10 * n, 20 * n, size, path, checksum,
                true, n % 2 == 0, parent, 100 * n, null, null, SyncState.Unsynced);
    }

    static String[] paths(CoreFileSystemFileVersion[] versions) {
        return Arrays.stream(versions).map(CoreFileSystemFileVersion::getPath).toArray(String[]::new);
    }

    @Test
    public void externalFileIds() throws Exception {
        CoreExternalFileId first = new CoreExternalFileId(1, fileId(1), "ext-1");
        store.putExternalFileId(first);
        store.putExternalFileId(new CoreExternalFileId(1, fileId(2), "ext-1"));
        store.putExternalFileId(new CoreExternalFileId(1, fileId(3), "ext-2"));
        store.putExternalFileId(new CoreExternalFileId(2, fileId(4), "ext-1"));
        assertTrue(CoreExternalFileId.areEqual(first, store.getExternalFileId(1, fileId(1))));
        // Two file ids in plan 1 may share one external id; plan 2's entry with that id is not
        // returned, and matches come in file id order.
        CoreExternalFileId[] found = store.getExternalFileIdsByPlanUidAndExternalId(1, "ext-1");
        assertEquals(2, found.length);
        assertArrayEquals(fileId(1), found[0].getFileId());
        assertArrayEquals(fileId(2), found[1].getFileId());
        store.deleteExternalFileId(1, fileId(1));
        assertNull(store.getExternalFileId(1, fileId(1)));
        assertEquals(1, store.getExternalFileIdsByPlanUidAndExternalId(1, "ext-1").length);
    }

    @Test
    public void archiveFileVersions() throws Exception {
        CoreArchiveFileVersion one = new CoreArchiveFileVersion(1, fileId(1), fileId(51), vvec());
        CoreArchiveFileVersion two = new CoreArchiveFileVersion(1, fileId(2), fileId(52), new CoreVersionVector(0, new CoreVersionVectorEntry[0]));
        store.putArchiveFileVersion(two, false);
        store.putArchiveFileVersion(one, false);
        assertTrue(CoreArchiveFileVersion.areEqual(one, store.getArchiveFileVersion(1, fileId(1))));
        // Though inserted in the other order, keyed reads return file id order and skip the
        // unknown fileId(9).
        CoreArchiveFileVersion[] byKeys = store.getArchiveFileVersionsByKeys(1, new byte[][] {fileId(2), fileId(9), fileId(1)});
        assertEquals(2, byKeys.length);
        assertTrue(CoreArchiveFileVersion.areEqual(one, byKeys[0]));
        assertTrue(CoreArchiveFileVersion.areEqual(two, byKeys[1]));

        store.insertEvent(event(1, 1, EventType.FileCreated, 10, fileId(2)), false);
        store.insertEvent(event(2, 1, EventType.FileCreated, 10, fileId(1)), false);
        // Only file 2 has an event in plan 1; file 1's event is in plan 2, so its archive version
        // is not returned.
        CoreArchiveFileVersion[] inEventDb = store.getArchiveFileVersionsInEventDB(1, -1);
        assertEquals(1, inEventDb.length);
        assertTrue(CoreArchiveFileVersion.areEqual(two, inEventDb[0]));

        CoreArchiveFileVersion newer = new CoreArchiveFileVersion(1, fileId(1), fileId(53), vvec());
        // Without replacement, an existing key fails with StmtExecuteError and the stored version
        // stays; with replacement, the newer one takes its place.
        assertFailsWith(ErrorType.StmtExecuteError, () -> store.putArchiveFileVersion(newer, false));
        store.putArchiveFileVersion(newer, true);
        assertTrue(CoreArchiveFileVersion.areEqual(newer, store.getArchiveFileVersion(1, fileId(1))));
        store.deleteArchiveFileVersion(1, fileId(1));
        assertNull(store.getArchiveFileVersion(1, fileId(1)));
    }

    @Test
    public void fileSystemFileVersionsRoundTripAndBatch() throws Exception {
        // A non-ASCII path, a symlink, a version vector, a user uid and the Error state exercise
        // the optional and less common fields.
        CoreFileSystemFileVersion full = new CoreFileSystemFileVersion(1, fileId(1), FileType.Symlink, true, 5, 6, 7,
                "/a/é.txt", checksum(9), false, true, ROOT, 8, vvec(), "user", SyncState.Error);
        CoreFileSystemFileVersion bare = fsfv(2, "/a/b", ROOT, false, 0, null);
        store.insertFSFileVersion(full, false);
        store.insertFSFileVersion(bare, false);
        assertTrue(CoreFileSystemFileVersion.areEqual(full, store.getFSFileVersion(1, fileId(1))));
        CoreFileSystemFileVersion read = store.getFSFileVersion(1, fileId(2));
        assertTrue(CoreFileSystemFileVersion.areEqual(bare, read));
        // A null checksum, absent vector and absent user uid read back as absent, not as empty
        // values.
        assertFalse(read.hasVersionVector() || read.hasUserUid() || read.getChecksum() != null);
        assertNull(store.getFSFileVersion(2, fileId(1)));

        CoreFailedEventStoreOperation[] failed = store.insertFSFileVersions(new CoreFileSystemFileVersion[] {
            fsfv(3, "/a/c", ROOT, false, 1, null), fsfv(1, "/a/dup", ROOT, false, 1, null), fsfv(4, "/a/d", ROOT, false, 1, null)}, false);
        assertEquals(1, failed.length);
        assertEquals(1, failed[0].itemIndex);
        assertEquals(ErrorType.StmtExecuteError, failed[0].exception.code);
        assertArrayEquals(new String[] {"/a/b", "/a/c", "/a/d"},
                paths(store.getFSFileVersionsByKeys(1, new byte[][] {fileId(4), fileId(2), fileId(3)})));
    }

    @Test
    public void fileSystemFileVersionQueriesAndUpdates() throws Exception {
        byte[] dir = fileId(1);
        store.insertFSFileVersions(new CoreFileSystemFileVersion[] {
            fsfv(1, "/docs", ROOT, true, 0, null),
            fsfv(2, "/docs/a.txt", dir, false, 10, checksum(1)),
            fsfv(3, "/docs/b.txt", dir, true, 20, checksum(1)),
            fsfv(4, "/docs/sub.bin", dir, false, 30, checksum(2)),
            fsfv(5, "/other/c.txt", ROOT, true, 40, checksum(1)),
        }, false);

        CoreFileSystemFileVersionCriteria criteria = new CoreFileSystemFileVersionCriteria();
        criteria.setPlanUid(1L);
        criteria.setChecksum(checksum(1));
        assertArrayEquals(new String[] {"/docs/a.txt", "/docs/b.txt", "/other/c.txt"}, paths(store.getFSFileVersionsByCriteria(criteria)));
        criteria.setDeletedOnDisk(false);
        // a.txt has even n, so it is the one flagged deleted on disk and dropped.
        assertArrayEquals(new String[] {"/docs/b.txt", "/other/c.txt"}, paths(store.getFSFileVersionsByCriteria(criteria)));
        criteria.setWhere("num_bytes > 25");
        criteria.setMaxResults(1L);
        // The raw where text keeps only c.txt at 40 bytes; sub.bin at 30 is larger than 25 but has
        // a different checksum.
        assertArrayEquals(new String[] {"/other/c.txt"}, paths(store.getFSFileVersionsByCriteria(criteria)));

        // Only entries whose parent is the /docs id are returned; /docs itself has ROOT as parent.
        assertArrayEquals(new String[] {"/docs/a.txt", "/docs/b.txt", "/docs/sub.bin"}, paths(store.getChildFSFileVersions(1, dir)));
        // The bound is strict: /other/c.txt is implicit but sits at 500, and a.txt is not
        // implicit.
        assertArrayEquals(new String[] {"/docs", "/docs/b.txt"}, paths(store.getImplicitlyCreatedFSFileVersionsBefore(1, 500)));
        // Three stored paths end in .txt, but only two come back for an argument of 2.
        assertArrayEquals(new String[] {"/docs/a.txt", "/docs/b.txt"}, paths(store.getFSFileVersionsByFilePattern(1, "*.txt", 2)));

        CoreFileSystemFileVersion changed = fsfv(2, "/docs/a.txt", dir, false, 11, checksum(3));
        CoreFileSystemFileVersionSnapshot snapshot = new CoreFileSystemFileVersionSnapshot();
        snapshot.setNumBytes(99L);
        snapshot.setSHA256Checksum(checksum(1));
        // The snapshot's 99 bytes differ from the stored 10, so the update is refused and the
        // stored row is unchanged; once size and checksum match, it goes through.
        assertFalse(store.updateFSFileVersionIfMatchesSnapshot(changed, snapshot));
        assertEquals(10, store.getFSFileVersion(1, fileId(2)).getNumBytes());
        snapshot.setNumBytes(10L);
        assertTrue(store.updateFSFileVersionIfMatchesSnapshot(changed, snapshot));
        assertTrue(CoreFileSystemFileVersion.areEqual(changed, store.getFSFileVersion(1, fileId(2))));

        assertTrue(store.updateFSFileVersionSyncState(1, fileId(3), SyncState.Synced));
        assertEquals(SyncState.Synced, store.getFSFileVersion(1, fileId(3)).getSyncState());
        // An unknown file id gives false rather than an exception.
        assertFalse(store.updateFSFileVersionSyncState(1, fileId(9), SyncState.Synced));

        // The tree prefix ends in a slash, so /docs itself stays while everything under it goes;
        // the empty criteria then lists what is left.
        store.deleteFSFileVersionsForFileTree(1, "/docs/");
        store.deleteFSFileVersion(1, fileId(5));
        assertArrayEquals(new String[] {"/docs"}, paths(store.getFSFileVersionsByCriteria(new CoreFileSystemFileVersionCriteria())));
    }
}
