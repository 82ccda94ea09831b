/*
 * Stand-in for the IBM runtime's com.ibm.security.util.DerOutputStream: only the
 * members this project calls, with BouncyCastle doing the DER encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * A buffer of DER encoded values, written one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public void putOctetString(byte[] octets) throws IOException {
        put(new DEROctetString(octets));
    }

    public void putInteger(BigInteger value) throws IOException {
        put(new ASN1Integer(value));
    }

    public void putPrintableString(String value) throws IOException {
        put(new DERPrintableString(value));
    }

    /*
     * Writes the values held by out as the contents of one value with the
     * given tag.
     */
    public void write(byte tag, DerOutputStream out) throws IOException {
        // BouncyCastle writes the length octets; the tag is then set
        byte[] encoding = new DEROctetString(out.toByteArray()).getEncoded(ASN1Encoding.DER);
        encoding[0] = tag;
        write(encoding);
    }

    private void put(ASN1Encodable value) throws IOException {
        write(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }
}
