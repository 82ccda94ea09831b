/*
 * Stand-in for the IBM runtime's com.ibm.security.util.DerValue: only the
 * members this project calls, with BouncyCastle reading the DER encoding.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * One DER encoded value: its tag and a stream over its contents.
 */
public class DerValue {

    public static final byte tag_Sequence = 0x30;

    private final byte tag;

    private final DerInputStream data;

    public DerValue(byte[] encoding) throws IOException {
        // BouncyCastle checks that the bytes hold exactly one value
        if (ASN1Primitive.fromByteArray(encoding) == null) {
            throw new IOException("no DER value");
        }
        tag = encoding[0];
        int lengthOctets = (encoding[1] & 0x80) == 0 ? 1 : 1 + (encoding[1] & 0x7f);
        data = new DerInputStream(Arrays.copyOfRange(encoding, 1 + lengthOctets, encoding.length));
    }

    public byte getTag() {
        return tag;
    }

    /*
     * Returns the stream over the contents, the same one on each call.
     */
    public DerInputStream getData() {
        return data;
    }
}
