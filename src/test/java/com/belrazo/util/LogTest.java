/*
 * Points Log at a recording Logger and checks two things: the formatting of {} placeholders with a
 * trailing throwable, and filtering by the set log level. Each test installs the recorder, and
 * reset restores the default logger and the VERBOSE level afterwards so tests don't affect one
 * another.
 */
package com.belrazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LogTest {
    /**
     * Each call that reaches the logger adds one entry: its level letter, then the message.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * The throwable from the most recent call that carried one.
     */
    private Throwable thrown;

    /**
     * The three-argument methods delegate to their two-argument forms before keeping the
     * throwable, so a call with a throwable still adds exactly one entry to lines.
     */
    private final Logger logger = new Logger() {
        public void verbose(String t, String m) { lines.add("V " + m); }
        public void debug(String t, String m) { lines.add("D " + m); }
        public void info(String t, String m) { lines.add("I " + m); }
        public void warn(String t, String m) { lines.add("W " + m); }
        public void error(String t, String m) { lines.add("E " + m); }
        public void verbose(String t, String m, Throwable th) { verbose(t, m); thrown = th; }
        public void debug(String t, String m, Throwable th) { debug(t, m); thrown = th; }
        public void info(String t, String m, Throwable th) { info(t, m); thrown = th; }
        public void warn(String t, String m, Throwable th) { warn(t, m); thrown = th; }
        public void error(String t, String m, Throwable th) { error(t, m); thrown = th; }
    };

    @After
    public void reset() {
        Log.setLogger(null);
        Log.setLogLevel(Log.VERBOSE);
    }

    @Test
    public void fillsPlaceholdersAndPassesTrailingThrowable() {
        Log.setLogger(logger);
        RuntimeException e = new RuntimeException("x");
        // Two placeholders take 3 and "bad". The extra trailing exception fills no placeholder and
        // is passed on as the throwable.
        Log.e("T", "code={}, message={}", 3, "bad", e);
        // With no placeholder, the exception is still taken as the throwable rather than printed
        // in the text.
        Log.w("T", "no placeholder", e);
        assertEquals("E code=3, message=bad", lines.get(0));
        assertEquals("W no placeholder", lines.get(1));
        assertSame(e, thrown);
    }

    @Test
    public void writesOnlyLevelsAtOrBelowTheSetLevel() {
        Log.setLogger(logger);
        // At INFO, debug is dropped while info and error pass. NONE then drops even error.
        Log.setLogLevel(Log.INFO);
        Log.d("T", "debug");
        Log.i("T", "info");
        Log.e("T", "error");
        Log.setLogLevel(Log.NONE);
        Log.e("T", "silenced");
        assertEquals(List.of("I info", "E error"), lines);
    }
}
