/*
 * Checks the native binding and compares PBKDF1 against a digest computed in Java.
 */
package com.ibm.crypto.plus.provider.icc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ICCContextTest {

    @Test
    void bindsTheNativesOfTheLibraryItLoads() throws Exception {
        ICCContext ctx = new ICCContext();

        // mapLibraryName gives the platform file name, such as libicc.so on Linux, so the install
        // path must be the folder that holds the library.
        assertTrue(new File(ctx.getICCInstallPath(), System.mapLibraryName("icc")).isFile());
        assertFalse(ctx.getICCVersion().isEmpty());
        assertEquals(System.getProperty("os.name"), NativeInterface.getOsName());
    }

    @Test
    void derivesPBKDF1KeysByIteratingTheDigest() throws Exception {
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("password".getBytes(StandardCharsets.US_ASCII));
        // update followed by digest(salt) hashes the password then the salt and resets; hashing
        // that result once more is the second of the two PBKDF1 iterations.
        byte[] expected = sha1.digest(sha1.digest(salt));

        byte[] key = PBKDF.deriveKeyPBKDF1(new ICCContext(),
                new PKCS5DerivedKeySpec("password".toCharArray(), salt, 2, 128, "SHA1"));
        // 128 bits asks for 16 bytes, so only the first 16 of the 20-byte SHA-1 output are
        // compared.
        assertArrayEquals(Arrays.copyOf(expected, 16), key);
    }
}
