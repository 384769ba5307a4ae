/*
 * JNA bindings for a native list of regular-expression patterns, registered against the c42core
 * library when the class loads; the list is reached only through its handle.
 */
package com.renrilin.shared.engine;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

class RegexJNA {
    static {
        JNAUtil.register(RegexJNA.class, "c42core");
    }

    /**
     * Typed pointer, so a pattern-list handle cannot be passed where another native pointer type
     * is expected.
     */
    public static class c42_regex_pattern_list_t extends PointerType {
        // type-safe pointer
        c42_regex_pattern_list_t(Pointer p) {
            super(p);
        }

        public c42_regex_pattern_list_t() {
            super();
        }
    }

    static native c42_regex_pattern_list_t c42_regex_pattern_list_create();

    static native void c42_regex_pattern_list_destroy(c42_regex_pattern_list_t list);

    static native void c42_regex_pattern_list_add_pattern(c42_regex_pattern_list_t list, String pattern,
            PointerByReference errorOut);

    static native boolean c42_regex_pattern_list_matches(c42_regex_pattern_list_t list, String string);

    static native void c42_regex_free_errstr(Pointer str);
}
