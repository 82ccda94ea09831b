/*
 * Supplies PBE algorithm parameters, a salt and an iteration count. They are set either from a
 * PBEParameterSpec or from DER bytes of the form SEQUENCE { OCTET STRING salt, INTEGER count }.
 * They are returned as that same DER encoding, as a new PBEParameterSpec, or as a text dump. The
 * encoding-method and decoding-method names are ignored, and the getters read whatever the last
 * engineInit stored. Messages and the spec class name come from the static string table.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {
    private byte[] salt;

    private int iterationCount;

    private AlgorithmParameterSpec parameterSpec = null;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (!(paramSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException(strings[2]);
        }
        // The salt is cloned so that later changes to the caller's array do not reach this object.
        this.salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
        this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
        // The nested spec is set only here. DER initialization leaves it at its earlier value or
        // null.
        this.parameterSpec = ((PBEParameterSpec) paramSpec).getParameterSpec();
    }

    /*
     * The composition of the PBE AlgorithmParameter data structure is:
     * - Salt - Iteration Count
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            DerValue encodedParams = new DerValue(params);

            // Only a SEQUENCE is accepted as the outer element.
            if (encodedParams.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[3]);
            }

            // The data stream is reset to its start, then the salt and the count are read in that
            // fixed order.
            encodedParams.getData().reset();
            this.salt = encodedParams.getData().getOctetString();
            // BigInteger.intValue keeps only the low 32 bits of a larger count.
            this.iterationCount = encodedParams.getData().getInteger()
                    .intValue();

            // should have consumed all bytes
            if (encodedParams.getData().available() != 0) {
                throw new IOException(strings[4]);
            }
        } catch (NumberFormatException nfe) {
            throw new IOException(strings[5]);
        }
    }

    /*
     * Decodes the AlgorithmParameters object from a byte array; the
     * decoding method is ignored.
     */
    @Override
    protected void engineInit(byte[] params, String decodingMethod)
            throws IOException {
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        try {
            // The class named by strings[6] is loaded by name, and the requested type must be that
            // class or a subtype of it.
            if ((Class.forName(strings[6]).isAssignableFrom(paramSpec)) == false) {
                throw new InvalidParameterSpecException(strings[8]);
            }
            // A fresh spec is built from the current fields on every call.
            return paramSpec.cast(new PBEParameterSpec(this.salt, this.iterationCount,
                            this.parameterSpec));
        } catch (ClassNotFoundException cne) {
            // A class that cannot be loaded is reported with the loader's message appended.
            throw new InvalidParameterSpecException(strings[7] + cne.getMessage());
        }
    }

    /*
     * Returns the encoded AlgorithmParameters object in its primary encoding
     * format
     * 
     * The composition of the PBE AlgorithmParameters data structure is: -
     * octetstring salt - integer iterationCount
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream tmp = new DerOutputStream();

        tmp.putOctetString(this.salt);
        tmp.putInteger(BigInteger.valueOf(this.iterationCount));
        // tmp holds the contents and out wraps them with the SEQUENCE tag and length. For an
        // 8-byte salt and a count of 1000 the result is 30 0E 04 08 followed by the salt, then 02
        // 02 03 E8.
        out.write(DerValue.tag_Sequence, tmp);

        return out.toByteArray();
    }

    /*
     * Encodes the AlgorithmParameters object; the encoding method is ignored
     */
    @Override
    protected byte[] engineGetEncoded(String encodingMethod)
            throws IOException {
        return engineGetEncoded();
    }

    /*
     * Returns a formatted string describing the AlgorithmParameters
     * implementation in human readable form
     */
    @Override
    protected String engineToString() {
        // The text is strings[1], a hex dump of the salt, strings[0], the decimal count and a
        // newline.
        String result = strings[1];
        HexDumpEncoder encoder = new HexDumpEncoder();

        result += encoder.encodeBuffer(this.salt);
        result += "";
        result += strings[0] + 
        		(BigInteger.valueOf(this.iterationCount)).toString() + "\n";
        return result;
    }

    // encoded strings, one per line, decoded with a repeating XOR key
    private static final String[] strings;
    static {
    	String data = "\n\n\n\n\n\n\n\n\n";
	    int off = 0;

	    List<String> temp = new ArrayList<String>();

	    // Nine lines are read here, with the same split on '\n' as the loop below.
	    for (int i = 0; i <= 8; i++) {
	        char[] decodebuffer = data.substring(off, 
	                                             (off=data.indexOf('\n', off)+1)-1).toCharArray();
	        for (int j = 0, ch = 0; decodebuffer.length > j; j++) {
	            ch = decodebuffer[j];
	            // The XOR key cycles over five values by character position within the line.
	            switch (j % 5) {
	            case 0: ch ^= 63; break;
	            case 1: ch ^= 63; break;
	            case 2: ch ^= 9; break;
	            case 3: ch ^= 32; break;
	            default: ch ^= 94;
	            }
	            decodebuffer[j] = (char) ch;
	        }
	        temp.add(new String(decodebuffer).intern());
	    }
	    strings = temp.toArray(new String[temp.size()]);
    }
}
