/*
 * Checks ChaCha20 key generation, key equality and destruction, parameter validation and the
 * provider's class-origin check. Each test uses a provider that is never registered, because
 * getInstance with a Provider object needs no registration. JUnit creates a fresh instance, and so
 * a fresh provider, for each test method.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class ChaCha20Test {

    private final IBMJCEPlusProvider provider = new IBMJCEPlusProvider();

    @Test
    void generatesKeysOf32RandomBytes() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("ChaCha20", provider);
        generator.init(256);
        // Only this first key's length is asserted; the key made after re-initialising with a new
        // random is only checked for being different.
        SecretKey first = generator.generateKey();
        generator.init(new SecureRandom());
        SecretKey second = generator.generateKey();

        assertEquals(32, first.getEncoded().length);
        // Two random 32-byte keys match only with negligible chance, so this holds in practice.
        assertFalse(Arrays.equals(first.getEncoded(), second.getEncoded()));
        // 128 bits is refused; init(int) reports this with the unchecked
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.init(new IvParameterSpec(new byte[12])));
    }

    @Test
    void keyComparesByItsBytesAndRefusesUseOnceDestroyed() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("ChaCha20", provider);
        SecretKey key = generator.generateKey();
        // A key rebuilt from the same bytes must be equal and hash alike, so equality rests on the
        // bytes rather than on identity.
        SecretKey copy = new ChaCha20Key(key.getEncoded());

        assertEquals(key, copy);
        assertEquals(key.hashCode(), copy.hashCode());
        assertNotEquals(key, generator.generateKey());

        key.destroy();
        assertTrue(key.isDestroyed());
        assertThrows(IllegalStateException.class, key::getEncoded);
        // Serialising a destroyed key also throws IllegalStateException instead of writing it.
        assertThrows(IllegalStateException.class,
                () -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(key));
    }

    @Test
    void parametersTakeOnlyA12ByteNonceOfTheirSpec() throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("ChaCha20", provider);
        // A zero 12-byte nonce with counter 7 is accepted; the 8-byte nonce and the
        // IvParameterSpec below are refused.
        parameters.init(new ChaCha20ParameterSpec(new byte[12], 7));

        assertThrows(InvalidParameterSpecException.class, () -> AlgorithmParameters
                .getInstance("ChaCha20", provider).init(new ChaCha20ParameterSpec(new byte[8], 7)));
        assertThrows(InvalidParameterSpecException.class, () -> AlgorithmParameters
                .getInstance("ChaCha20", provider).init(new IvParameterSpec(new byte[12])));
        // getEncoded throws IOException even after a valid init, and init from raw bytes does too.
        assertThrows(IOException.class, parameters::getEncoded);
        assertThrows(IOException.class,
                () -> AlgorithmParameters.getInstance("ChaCha20", provider).init(new byte[2]));
    }

    @Test
    void integrityCheckAcceptsOnlyTheProvidersOwnClasses() {
        assertTrue(IBMJCEPlusProvider.isOwnClass(ChaCha20KeyGenerator.class));
        // String comes from the bootstrap loader with no code source, so it fails the comparison.
        assertFalse(IBMJCEPlusProvider.isOwnClass(String.class));
    }
}
