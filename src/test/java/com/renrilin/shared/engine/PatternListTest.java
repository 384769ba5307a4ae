/*
 * Checks that a pattern list is a set of regular expressions searched anywhere in a path, matching
 * when any one does. A pattern that fails to compile is rejected without disturbing the ones
 * already added.
 */
package com.renrilin.shared.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class PatternListTest {

    @Test
    public void matchesWhenAnyPatternMatches() {
        try (PatternList list = new PatternList()) {
            assertFalse(list.matches("/home/user/a.tmp"));
            list.addPattern("\\.tmp$");
            list.addPattern("^/proc/");
            list.addPattern("(cache|Trash)/");
            assertTrue(list.matches("/home/user/a.tmp"));
            assertTrue(list.matches("/home/user/.cache/x"));
            assertFalse(list.matches("/home/user/a.tmpx"));
            // ^ anchors at the start of the whole path, so /proc/ in the middle does not match.
            assertFalse(list.matches("/home/proc/a.txt"));
        }
    }

    @Test
    public void badPatternThrowsWithNativeMessageAndListStillAnswers() {
        try (PatternList list = new PatternList()) {
            list.addPattern("^/etc/");
            try {
                list.addPattern("a(b");
                fail("a pattern that does not compile was accepted");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("a(b"));
            }
            assertTrue(list.matches("/etc/passwd"));
            // The rejected pattern is not in the list, so text containing it does not match.
            assertFalse(list.matches("xa(b"));
        }
    }
}
