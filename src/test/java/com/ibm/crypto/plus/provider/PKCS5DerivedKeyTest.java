/*
 * Checks PBKDF2 output against known vectors for SHA1 and SHA256, equality of keys derived from
 * equal inputs, and refusal of unknown functions and foreign specs.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class PKCS5DerivedKeyTest {

    private final IBMJCEPlusProvider provider = new IBMJCEPlusProvider();

    /**
     * Takes the key length in bits, as the spec does, and creates a new factory for each key.
     */
    private SecretKey derive(String password, String salt, int iterations, int bits, String function)
            throws Exception {
        return SecretKeyFactory.getInstance("PKCS5DerivedKey", provider).generateSecret(
                new PKCS5DerivedKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.US_ASCII),
                        iterations, bits, function));
    }

    @Test
    void derivesPBKDF2Keys() throws Exception {
        // 160 bits becomes 20 bytes in the spec, matching the 40 hex digits expected below.
        SecretKey sha1 = derive("password", "salt", 2, 160, "SHA1");

        // RFC 6070
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", HexFormat.of().formatHex(sha1.getEncoded()));
        assertEquals("ae4d0c95af6b46d32d0adff928f06dd02a303f8ef3c251dfd6e2d85a95474c43",
                HexFormat.of().formatHex(derive("password", "salt", 2, 256, "SHA256").getEncoded()));
        // Separate derivations give distinct objects, so this checks equality by value, and the
        // next line checks that the hash codes agree.
        assertEquals(sha1, derive("password", "salt", 2, 160, "SHA1"));
        assertEquals(sha1.hashCode(), derive("password", "salt", 2, 160, "SHA1").hashCode());
        // Changing only the iteration count from 2 to 3 must give a different key.
        assertNotEquals(sha1, derive("password", "salt", 3, 160, "SHA1"));
        // a password beyond ASCII is taken as UTF-8, as by the JDK's PBKDF2WithHmacSHA256
        assertEquals("d4ef54dcdd0353013551d8483a25e31461a78020ec0b8e9d431faf017773efcf",
                HexFormat.of().formatHex(derive("p\u00e9", "salt", 2, 256, "SHA256").getEncoded()));
    }

    @Test
    void refusesUnknownFunctionsAndOtherSpecs() {
        // An unknown function name is accepted by the spec but fails at derivation, and surfaces
        // as InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class, () -> derive("password", "salt", 2, 160, "NOSUCHHASH"));
        // The factory's instanceof check refuses a plain PBEKeySpec.
        assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory
                .getInstance("PKCS5DerivedKey", provider).generateSecret(new PBEKeySpec("password".toCharArray())));
    }
}
