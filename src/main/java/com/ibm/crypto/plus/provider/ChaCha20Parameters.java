/*
 * Holds the nonce and 32-bit block counter for a ChaCha20 cipher, set only from a
 * ChaCha20ParameterSpec and handed back as a new spec. Byte encodings are unsupported in both
 * directions: both byte-array engineInit overloads and both engineGetEncoded overloads throw
 * IOException. engineGetParameterSpec reads the fields that engineInit(AlgorithmParameterSpec)
 * stores, so that call must come first. engineToString gives no text form.
 */
package com.ibm.crypto.plus.provider;

import ibm.security.internal.spec.ChaCha20ParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set used by the ChaCha20 algorithm.
 */

public final class ChaCha20Parameters extends AlgorithmParametersSpi implements ChaCha20Constants {

    /**
     * A 12-byte copy owned by this object.
     */
    private byte[] nonce;
    int counter;      // 32 bits

    // Provider for this AlgorithmParametersSpi
    private IBMJCEPlusProvider provider = null;

	private static final String[] strings;
	
	static 
    {
      // Builds a seven-entry table: the default branch first, then phases 0 through 5, where case
      // 5 leaves the loop.
      String[] decodedStrings = new String[7];
      int phase = -1;
      int count = 0;
      String s = "";
	
      while (true) {
       char[] chars = s.toCharArray();
       int numChars = chars.length;
       char[] decodedChars = chars;
       for (int i = 0; i < numChars; i++) {
        decodedChars[i] = ((char) (decodedChars[i] ^ switch (i % 5) {
        case 0 -> 62;
        case 1 -> 43;
        case 2 -> 47;
        case 3 -> 73;
        default -> 38;
        }));
       }
       String decodedString = new String(decodedChars).intern();
       switch (phase) {
        case 0: {
         decodedStrings[count++] = decodedString;
         phase = 1;
         s = "";
         continue;
        }
        case 1: {
         decodedStrings[count++] = decodedString;
         phase = 2;
         s = "";
         continue;
        }
        case 2: {
         decodedStrings[count++] = decodedString;
         phase = 3;
         s = "";
         continue;
        }
        case 3: {
         decodedStrings[count++] = decodedString;
         phase = 4;
         s = "";
         continue;
        }
        case 4: {
         decodedStrings[count++] = decodedString;
         phase = 5;
         s = "";
         continue;
        }
        case 5: {
         decodedStrings[count++] = decodedString;
         break;
        }
        default: {
         decodedStrings[count++] = decodedString;
         phase = 0;
         s = "";
         continue;
        }
       }
       break;
      }
      strings = decodedStrings;
    }
    
    public ChaCha20Parameters(IBMJCEPlusProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
    	
        // A null spec also fails this check.
        if (!(paramSpec instanceof ChaCha20ParameterSpec)) {
            throw new InvalidParameterSpecException(strings[5]);
        }
        byte[] nonce = ((ChaCha20ParameterSpec)paramSpec).getNonce();
        // The nonce must be exactly 12 bytes; an 8-byte nonce, for example, is rejected.
        if (nonce.length != 12) {
        	throw new InvalidParameterSpecException(strings[6]);
        }
        // Cloned so later changes to the caller's array do not alter the stored nonce.
        this.nonce = nonce.clone();
        this.counter = ((ChaCha20ParameterSpec)paramSpec).getCounter();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        throw new IOException(strings[0]);
    }

    @Override
    protected void engineInit(byte[] params, String format)
            throws IOException {
        // The format is ignored; this always throws through the one-argument overload.
        engineInit(params);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T 
    	engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException 
    {
    	T result = null;
    	
    	try {
	        // The requested class must be the same as, or a supertype of, the class loaded by name
	        // from the table; a narrower request throws.
	        if (!Class.forName(strings[1]).isAssignableFrom(paramSpec)) {
	            throw new InvalidParameterSpecException(
	                    strings[2]);
	        }
	        // A new spec is built on every call from the stored nonce and counter.
	        result = paramSpec.cast(new ChaCha20ParameterSpec(this.nonce, this.counter));
	        
    	    } catch(ClassNotFoundException e) {
    			// A failed class lookup is reported as InvalidParameterSpecException carrying the
    			// loader's message.
    			throw new InvalidParameterSpecException(strings[3] +
    					  e.getMessage());
    	    }
	        
        return(result);
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        throw new IOException(strings[4]);
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        // The format is ignored; this always throws through the no-argument overload.
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return null;
    }


}
