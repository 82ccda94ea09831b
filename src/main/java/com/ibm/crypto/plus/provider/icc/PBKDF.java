/*
 * Static helpers that pass the inputs of a spec or a caller, together with the context's native
 * handle, to the ICC derivation calls; key lengths reach the native side in bytes.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;

import java.util.Arrays;

/**
 * This class derives keys from passwords with PBKDF1 and PBKDF2 of the ICC
 * library.
 */
public final class PBKDF {

    private PBKDF() {
    }

    public static byte[] deriveKeyPBKDF1(ICCContext ctx, PKCS5DerivedKeySpec spec)
            throws ICCException {
        char[] password = spec.getPassword();
        byte[] rawKey = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            // Each char keeps only its low eight bits, so ASCII passwords map one to one.
            rawKey[i] = (byte) password[i];
        }
        // The password copy, and later the byte form in finally, are overwritten, so neither
        // outlives the call even when the native call throws.
        Arrays.fill(password, ' ');
        try {
            return NativeInterface.PBKDF1_derive_key(ctx.getHandle(), spec.getEncryptionFunction(),
                    spec.getSalt(), rawKey, spec.getKeyLength(), spec.getIterationCount());
        } finally {
            Arrays.fill(rawKey, (byte) 0);
        }
    }

    public static byte[] deriveKeyPBKDF2(ICCContext ctx, String function, byte[] password,
            byte[] salt, int iterations, int keyLengthBits) throws ICCException {
        return NativeInterface.PBKDF2_derive_key(ctx.getHandle(), function, salt, password,
                keyLengthBits / 8, iterations);
    }
}
