/*
 * Keeps its own copy of a password, cloned on the way in and again on every read; a null password
 * throws NullPointerException at construction.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;

/**
 * This class specifies a password for a PKCS#5 key.
 */
public class PKCS5KeySpec implements KeySpec {

    private final char[] password;

    public PKCS5KeySpec(char[] password) {
        this.password = password.clone();
    }

    /*
     * Returns a copy of the password, which the caller may clear.
     */
    public char[] getPassword() {
        return password.clone();
    }
}
