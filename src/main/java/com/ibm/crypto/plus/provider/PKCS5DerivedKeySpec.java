/*
 * Adds the salt, iteration count, key length and function name to a password spec, and keeps its
 * own copy of the salt.
 */
package com.ibm.crypto.plus.provider;

/**
 * This class specifies a key derived from a password with PKCS#5: the salt,
 * the iteration count, the key length and the function of the derivation.
 */
public class PKCS5DerivedKeySpec extends PKCS5KeySpec {

    private final byte[] salt;

    private final int iterationCount;

    // key length in bytes
    private final int keyLength;

    private final String encryptionFunction;

    /*
     * Takes the key length in bits.
     */
    public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount,
            int keyLength, String encryptionFunction) {
        super(password);
        // Cloned so that later changes to the caller's array don't alter the spec; a null salt
        // throws NullPointerException here.
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        // Integer division drops leftover bits: 160 gives 20 bytes, 100 gives 12, and anything
        // below 8 gives 0.
        this.keyLength = keyLength / 8;
        this.encryptionFunction = encryptionFunction;
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    /*
     * Returns the key length in bytes.
     */
    public int getKeyLength() {
        return keyLength;
    }

    public String getEncryptionFunction() {
        return encryptionFunction;
    }
}
