/*
 * Represents a version vector as a current version plus an array of creator/version entries, and
 * moves it between Java and a flat native memory block. The native constructor reads that block,
 * toPointer writes the same layout into new memory, and areEqual compares two vectors by value.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.EventStoreJNA.c42_version_vector;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class CoreVersionVector {
  public final int                      currentVersion;
  public final int                      numEntries;
  public final CoreVersionVectorEntry[] entries;

  /**
   * numEntries is taken from entries.length, so the two always agree. A null array throws
   * NullPointerException here.
   */
  public CoreVersionVector(int currentVersion, CoreVersionVectorEntry[] entries) {
    this.currentVersion = currentVersion;
    this.entries = entries;
    this.numEntries = entries.length;
  }

  /*
   * Reads the native layout: int currentVersion, int numEntries, then 16-byte entries of long creator, int version and
   * int padding.
   */
  CoreVersionVector(c42_version_vector vectorJna) {
    Pointer pointer = vectorJna.getPointer();
    this.currentVersion = pointer.getInt(0);
    this.numEntries = pointer.getInt(4);
    this.entries = new CoreVersionVectorEntry[numEntries];
    for (int i = 0; i < numEntries; i++) {
      // Entry i starts at byte 8 + 16 * i. For example, for i = 2 the creator long is read at
      // offset 40 and the version int at offset 48.
      this.entries[i] = new CoreVersionVectorEntry(pointer.getLong(8 + i * 16), pointer.getInt(8 + i * 16 + 8));
    }
  }

  /**
   * Entries are compared by position, so the same entries in a different order make two vectors
   * unequal.
   */
  public static boolean areEqual(CoreVersionVector lhs, CoreVersionVector rhs) {
    if (lhs == null) {
      return rhs == null;
    }
    if (rhs == null) {
      return false;
    }
    if (lhs.currentVersion != rhs.currentVersion) {
      return false;
    }
    if (lhs.numEntries != rhs.numEntries) {
      return false;
    }
    for (int i = 0; i < lhs.numEntries; i++) {
      if (lhs.entries[i].creator != rhs.entries[i].creator) {
        return false;
      }
      if (lhs.entries[i].version != rhs.entries[i].version) {
        return false;
      }
    }
    return true;
  }

  Pointer toPointer() {
    // Allocates 8 header bytes plus 16 per entry. For example, 3 entries need 8 + 48 = 56 bytes,
    // in the layout the native constructor reads.
    Pointer pointer = new Memory(8 + numEntries * 16);
    pointer.setInt(0, currentVersion);
    pointer.setInt(4, numEntries);
    for (int i = 0; i < numEntries; i++) {
      pointer.setLong(8 + i * 16, entries[i].creator);
      pointer.setInt(8 + i * 16 + 8, entries[i].version);
      pointer.setInt(8 + i * 16 + 12, 0); // add padding
    }
    return pointer;
  }
}
