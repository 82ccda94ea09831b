/*
 * Checks that the PBE parameters round-trip through DER and refuse malformed encodings, and how
 * PBEKey handles password specs, equality and serialisation. The DER is spelled out in hex so each
 * expected byte can be checked by hand.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PBETest {

    private static final String TYPE = "PBEWithSHA1AndDESede";

    private final IBMJCEPlusProvider provider = new IBMJCEPlusProvider();

    private final HexFormat hex = HexFormat.of();

    @Test
    void parametersEncodeAsDerAndDecodeBack() throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBE", provider);
        parameters.init(new PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 1000));
        byte[] encoded = parameters.getEncoded();
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", provider);
        decoded.init(encoded);

        // 30 0e opens a 14-byte SEQUENCE; 04 08 plus the eight salt bytes make 10 of those bytes,
        // and 02 02 03 e8, the INTEGER 1000, make the other 4.
        assertEquals("300e04080102030405060708020203e8", hex.formatHex(encoded));
        assertArrayEquals(encoded, decoded.getEncoded());
        // The salt appears as a hex dump line at offset 0000, and the count appears in decimal.
        assertTrue(decoded.toString().contains("0000: 01 02 03 04 05 06 07 08"));
        assertTrue(decoded.toString().contains("1000"));
    }

    @Test
    void parametersRefuseOtherDer() {
        // an OCTET STRING alone, and a SEQUENCE with a NULL after the count
        for (String der : new String[] {"0402abcd", "3009040101020203e80500"}) {
            assertThrows(IOException.class,
                    () -> AlgorithmParameters.getInstance("PBE", provider).init(hex.parseHex(der)));
        }
    }

    @Test
    void keyTakesThePasswordOfEachSpec() throws Exception {
        PBEKey fromPBE = new PBEKey(new PBEKeySpec("pass word".toCharArray()), TYPE);
        PBEKey fromPKCS5 = new PBEKey(new PKCS5KeySpec("pass word".toCharArray()), TYPE);
        // The SecretKeySpec carries the ASCII bytes of the same password, so all three keys should
        // match.
        PBEKey fromSecret = new PBEKey(
                new SecretKeySpec("pass word".getBytes(StandardCharsets.US_ASCII), "RAW"), TYPE);

        // getEncoded gives the password's ASCII bytes, space included.
        assertArrayEquals("pass word".getBytes(StandardCharsets.US_ASCII), fromPBE.getEncoded());
        assertEquals(fromPBE, fromPKCS5);
        assertEquals(fromPBE, fromSecret);
        assertEquals(fromPBE.hashCode(), fromSecret.hashCode());
        assertNotEquals(fromPBE, new PBEKey(new PBEKeySpec("password".toCharArray()), TYPE));
        // é lies beyond ASCII and a newline is a control character; both are refused, while the
        // space above is accepted.
        assertThrows(InvalidKeySpecException.class,
                () -> new PBEKey(new PBEKeySpec("pass\u00e9".toCharArray()), TYPE));
        assertThrows(InvalidKeySpecException.class,
                () -> new PBEKey(new PBEKeySpec("pass\n".toCharArray()), TYPE));
        // A spec type that carries no password is refused as well.
        assertThrows(InvalidKeySpecException.class,
                () -> new PBEKey(new X509EncodedKeySpec(new byte[0]), TYPE));
    }

    @Test
    void keySerialisesAndRefusesUnprintableBytesOnReading() throws Exception {
        PBEKey key = new PBEKey(new PBEKeySpec("secret!".toCharArray()), TYPE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectOutputStream(out).writeObject(key);
        byte[] serialised = out.toByteArray();

        assertEquals(key, read(serialised));

        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the password
        // in the stream; if the password were absent, -1 would make the next line throw
        // ArrayIndexOutOfBoundsException.
        String text = new String(serialised, StandardCharsets.ISO_8859_1);
        // Replacing the leading 's' with 0x01 keeps the stream well formed but puts an unprintable
        // byte in the key, which readObject must reject.
        serialised[text.indexOf("secret!")] = 0x01;
        assertThrows(InvalidObjectException.class, () -> read(serialised));
    }

    /**
     * Each call uses a new ObjectInputStream, so every read starts from the stream header.
     */
    private static Object read(byte[] serialised) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(serialised)).readObject();
    }
}
