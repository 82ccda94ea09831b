/*
 * Stand-in for the IBM runtime's com.ibm.misc.Debug: only the member this
 * project calls.
 */
package com.ibm.misc;

import java.util.Arrays;

/**
 * A debug switch, on when the java.security.debug property names its option.
 */
public final class Debug {

    private Debug() {
    }

    /*
     * Returns a Debug when the java.security.debug property names the
     * option, else null.
     */
    public static Debug getInstance(String option) {
        String names = System.getProperty("java.security.debug");
        if (names == null || !Arrays.asList(names.split("[,:\\s]+")).contains(option)) {
            return null;
        }
        return new Debug();
    }
}
