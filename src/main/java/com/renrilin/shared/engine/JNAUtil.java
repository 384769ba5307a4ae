package com.renrilin.shared.engine;

import com.sun.jna.Native;
import com.sun.jna.Platform;

public class JNAUtil {
  /**
   * Registers the native library. On 64 bit platforms [libName]64 is tried first, falling back to [libName].
   */
  public static void register(Class<?> clazz, String libName) {
    // An UnsatisfiedLinkError from the 64-bit name is swallowed. Only a failure on the plain name
    // reaches the caller.
    if (Platform.is64Bit()) {
      try {
        Native.register(clazz, libName + "64");
        return;
      }
      catch (UnsatisfiedLinkError e) {
        // no-op. continue and just try regular library
      }
    }
    Native.register(clazz, libName);
  }
}
