/*
 * Stand-in for the IBM runtime's com.ibm.security.util.DerInputStream: only the
 * members this project calls, with BouncyCastle reading the DER encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads the DER encoded values of a value's contents one after the other.
 */
public class DerInputStream {

    private final ByteArrayInputStream contents;

    private final ASN1InputStream in;

    DerInputStream(byte[] contents) {
        this.contents = new ByteArrayInputStream(contents);
        this.in = new ASN1InputStream(this.contents);
    }

    public void reset() {
        contents.reset();
    }

    public int available() {
        return contents.available();
    }

    public byte[] getOctetString() throws IOException {
        return next(ASN1OctetString::getInstance).getOctets();
    }

    public BigInteger getInteger() throws IOException {
        return next(ASN1Integer::getInstance).getValue();
    }

    private <T> T next(Function<Object, T> type) throws IOException {
        ASN1Primitive value = in.readObject();
        if (value == null) {
            throw new IOException("no more DER values");
        }
        try {
            return type.apply(value);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
