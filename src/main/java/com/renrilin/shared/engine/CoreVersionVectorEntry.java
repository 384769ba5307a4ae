/*
 * Holds one version vector entry, pairing a creator id with its version number.
 */
package com.renrilin.shared.engine;

public class CoreVersionVectorEntry {
  public final long creator;
  public final int  version;

  public CoreVersionVectorEntry(long creator, int version) {
    this.creator = creator;
    this.version = version;
  }
}
