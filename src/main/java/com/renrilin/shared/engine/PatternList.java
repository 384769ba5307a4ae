/*
 * Wraps a native regex pattern list: addPattern adds patterns one at a time, and matches asks the
 * native list whether a target string matches. An error from adding a pattern comes back as a
 * native error string and is rethrown as a RuntimeException.
 */
package com.renrilin.shared.engine;

import com.renrilin.shared.engine.RegexJNA.c42_regex_pattern_list_t;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class PatternList extends BaseJNAWrapper<c42_regex_pattern_list_t> {

  public PatternList() {
    super(RegexJNA.c42_regex_pattern_list_create());
  }

  // Throws the native error message, if one was set, and frees it.
  private static void checkErrorString(PointerByReference pErrStr) {
    Pointer pErr = pErrStr.getValue();
    if (pErr == Pointer.NULL) {
      return;
    }
    try {
      throw new RuntimeException(pErr.getString(0));
    }
    finally {
      // The finally block frees the native error string after its text has been copied into the
      // exception message. It runs even though the throw leaves the method.
      RegexJNA.c42_regex_free_errstr(pErr);
    }
  }

  @Override
  public void _destroy(c42_regex_pattern_list_t obj) {
    RegexJNA.c42_regex_pattern_list_destroy(obj);
  }

  public void addPattern(String pattern) {
    SafetyChecks.validateNotNull(pattern);
    final PointerByReference pErrStr = new PointerByReference();
    RegexJNA.c42_regex_pattern_list_add_pattern(getObj(), pattern, pErrStr);
    checkErrorString(pErrStr);
  }

  public boolean matches(String target) {
    SafetyChecks.validateNotNull(target);
    return RegexJNA.c42_regex_pattern_list_matches(getObj(), target);
  }
}
