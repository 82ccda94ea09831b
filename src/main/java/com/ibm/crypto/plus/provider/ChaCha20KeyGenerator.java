/*
 * Produces ChaCha20 keys by filling a 32-byte buffer from a SecureRandom and wrapping it in a
 * ChaCha20Key. The random source is set by an engineInit call or, failing that, fetched from the
 * provider on the first generateKey. Initialization with a parameter spec is refused, and the
 * constructor refuses classes the provider does not recognise as its own.
 */
package com.ibm.crypto.plus.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates the CHACHA20 Key used in ChaCha20 operations
 */

public final class ChaCha20KeyGenerator extends KeyGeneratorSpi implements ChaCha20Constants {

    // Provider that supplies the SecureRandom
    private IBMJCEPlusProvider provider = null;
    /**
     * Length in bytes, not bits; engineInit(int, SecureRandom) stores the bit size divided by 8.
     */
    private int keySize = 32;
    private SecureRandom random;

	private static final String[] strings;
	
	static 
	 {
	   // Builds a three-entry table in the same way: the default branch first, then phase 0, then
	   // phase 1 leaves the loop.
	   String[] decodedStrings = new String[3];
	   int phase = -1;
	   int count = 0;
	   String s = "";
	
	   while (true) {
	    char[] chars = s.toCharArray();
	    int numChars = chars.length;
	    char[] decodedChars = chars;
	    for (int i = 0; i < numChars; i++) {
	     decodedChars[i] = ((char) (decodedChars[i] ^ switch (i % 5) {
	     case 0 -> 48;
	     case 1 -> 43;
	     case 2 -> 17;
	     case 3 -> 71;
	     default -> 118;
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

    public ChaCha20KeyGenerator(IBMJCEPlusProvider provider) {
        if (!IBMJCEPlusProvider.isOwnClass(this.getClass())) {
            throw new SecurityException(strings[0]
                + provider.getName());
        }
        this.provider = provider;
    }

    protected SecretKey engineGenerateKey() {
        byte[] newKey = null;

        // Fetched lazily when no engineInit call supplied one; null asks the provider for its own
        // source.
        if (random == null) {
            random = provider.getSecureRandom(null);
        }

        newKey = new byte[this.keySize];

        random.nextBytes(newKey);
        try {
            return new ChaCha20Key(newKey);
        } catch (InvalidKeyException e) {
            // Rethrown unchecked because engineGenerateKey declares no checked exceptions.
            throw new ProviderException(e.getMessage());
        } finally {
            // Runs whether or not construction succeeded; ChaCha20Key keeps its own copy, so
            // zeroing this buffer leaves the returned key intact.
            Arrays.fill(newKey, (byte) 0x00);
        }
    }

    protected void engineInit(SecureRandom random) {
        // The provider decides what to return for the caller's source.
        this.random = provider.getSecureRandom(random);
    }

    protected void engineInit(AlgorithmParameterSpec params,
                            SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(
                strings[2]);
    }

    protected void engineInit(int keySize, SecureRandom random) {
        // Example: 256 bits gives 256 / 8 = 32, which is accepted and stored as 32; 128 gives 16
        // and throws InvalidParameterException.
        if (keySize / 8 == 32) {
            this.keySize = keySize / 8;
        } else {
            throw new InvalidParameterException(strings[1]);
        }
        // Called after the size check, so a rejected size leaves the random source unchanged.
        engineInit(random);
    }
}
